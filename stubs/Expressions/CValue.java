// Stand-in for the runtime that loads this extension: a value handed to or from an expression,
// a number or a text.
package Expressions;

public class CValue
{
	private final Object value;

	public CValue(int value)
	{
		this.value = value;
	}

	public CValue(String value)
	{
		this.value = value;
	}

	public int getInt()
	{
		return value instanceof Integer ? (Integer)value : 0;
	}

	public String getString()
	{
		return String.valueOf(value);
	}
}
