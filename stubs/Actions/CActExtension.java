// Stand-in for the runtime that loads this extension: an action's event, holding its parameters
// by position.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final String[] params;

	public CActExtension(String[] params)
	{
		this.params = params;
	}

	public int getParamExpression(CRun rh, int num)
	{
		return Integer.parseInt(params[num].trim());
	}

	public String getParamExpString(CRun rh, int num)
	{
		return params[num];
	}

	public String getParamFilename(CRun rh, int num)
	{
		return params[num];
	}
}
