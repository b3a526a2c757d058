// Stand-in for the runtime that loads this extension: the base class of an extension object,
// whose members the runtime calls.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;

public abstract class CRunExtension
{
	public CExtension ho;
	public CRun rh;

	public abstract int getNumberOfConditions();

	public abstract void createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version);

	public abstract void destroyRunObject(boolean bFast);

	public abstract boolean condition(int num, CCndExtension cnd);

	public abstract void action(int num, CActExtension act);

	public abstract CValue expression(int num);
}
