/**
 * Runs one mail operation off the calling thread. mode selects which emailActs method runs, and
 * params supplies its arguments by position, cast to String, Integer or Boolean, so the array
 * layout must match the mode. For example, POP3_CONNECT reads elements 0–3 as three Strings and an
 * Integer. Each action is called with false as its last argument. Around the operation the thread
 * raises and lowers nThreadsRunning on actions.thisObject, which the threads-running condition
 * compares with zero. A mode with no case runs no action but still counts up and down. A params
 * entry of the wrong type throws ClassCastException before the action starts.
 */
public class emailThread extends Thread
{
	public static final int POP3_CONNECT = 0;		
	public static final int POP3_DISCONNECT = 1;	
	public static final int POP3_DELETE = 2;
	public static final int POP3_RETRIEVE = 3;
	public static final int POP3_UIDL = 4;
	public static final int SMTP_CONNECT = 5;		
	public static final int SMTP_DISCONNECT = 6;	
	public static final int SMTP_SEND = 7;
	public static final int SMTP_CONNECTEX = 8;
	public static final int POP3_CONNECTEX = 9;
	
	public int mode = -1;
	private Object[] params = null;
	private emailActs actions = null;
	
	
	public emailThread(int mode, emailActs actions, Object[] params)
	{
		this.mode = mode;
		this.params = params;
		this.actions = actions;
	}

	public void run()
	{	
		// This counter is read by the threads-running condition. It is changed only while holding
		// the object, and it is not decremented if an action throws.
		synchronized(actions.thisObject)
		{
			actions.thisObject.nThreadsRunning++;
		}
		
		switch(mode)
		{
		case POP3_CONNECT:
			actions.Pop3Connect((String)params[0], (String)params[1], (String)params[2], (Integer)params[3], false);
			break;
		case POP3_CONNECTEX:
			actions.Pop3ConnectEx((String)params[0], (String)params[1], (String)params[2], (Integer)params[3], (Boolean)params[4], false);
			break;
		case POP3_DISCONNECT:
			actions.Pop3Disconnect(false);
			break;
		case POP3_DELETE:
			actions.Pop3Delete((Integer)params[0], false);
			break;
		case POP3_RETRIEVE:
			actions.Pop3Retrive((Integer)params[0], false);
			break;
		case POP3_UIDL:
			actions.Pop3UIDL(false);
			break;
			
		case SMTP_CONNECT:
			actions.SmtpConnect((String)params[0], (Integer)params[1], (String)params[2], (String)params[3], (Integer)params[4], (String)params[5], false);
			break;
		case SMTP_CONNECTEX:
			actions.SmtpConnectEx((String)params[0], (Integer)params[1], (String)params[2], (String)params[3], (Integer)params[4], (Boolean)params[5], false);
			break;
		case SMTP_DISCONNECT:
			actions.SmtpDisconnect(false);
			break;
		case SMTP_SEND:
			actions.SmtpSendMessage(false);
			break;
		}
		
		synchronized(actions.thisObject)
		{
			actions.thisObject.nThreadsRunning--;
		}
	}
	
	
	
}
