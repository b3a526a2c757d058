// Stand-in for the runtime that loads this extension: its run loop, handed to each parameter read.
package RunLoop;

public class CRun
{
}
