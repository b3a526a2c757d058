// Stand-in for the runtime that loads this extension: the object in the frame that the extension
// runs in, handing an expression its parameters in order.
package Extensions;

import Expressions.CValue;

import java.util.ArrayDeque;

public class CExtension
{
	public final ArrayDeque<CValue> expParams = new ArrayDeque<>();

	public CValue getExpParam()
	{
		return expParams.poll();
	}
}
