// Stand-in for the runtime that loads this extension: a condition's event, whose parameters are
// read as an action's are.
package Conditions;

import Actions.CActExtension;

public class CCndExtension extends CActExtension
{
	public CCndExtension(String[] params)
	{
		super(params);
	}
}
