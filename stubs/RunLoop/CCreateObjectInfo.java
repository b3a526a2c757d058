// Stand-in for the runtime that loads this extension: where an object is created in its frame.
package RunLoop;

public class CCreateObjectInfo
{
}
