import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;
import RunLoop.CCreateObjectInfo;
import Services.CBinaryFile;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MailDateFormat;

/**
 * The email object the runtime loads. It holds the state shared by its actions, conditions and
 * expressions, and hands each numbered call to emailActs, emailCnds or emailExpr.
 */
public class CRunemail extends CRunExtension
{
	/**
	 * Non-zero makes the network actions run on worker threads; it is set only by createRunObject.
	 */
	boolean bThreaded = false;
	boolean bDebug = false;
	String debugFile = "";
	int pop3TimeOut = 0;
	int smtpTimeOut = 0;

	Object pop3Lock = new Object();
	Store pop3Store = null;
	/**
	 * Starts empty rather than null, so a count taken before any connect is zero.
	 */
	emailPop3Message[] pop3Messages = new emailPop3Message[0];
	emailPop3Message pop3RetreivingMessage = null;

	Object smtpLock = new Object();
	Session smtpSession = null;
	Transport smtpTransport = null;
	emailSmtpMessage smtpMessage = null;
	// Names of the custom headers added to smtpMessage, each once, in the order first added.
	ArrayList<String> smtpMessageCustomHeaders = new ArrayList<>();
	String charSet = "";
	// Set with bHtml when a message is created.
	boolean bMime = false;
	boolean bHtml = false;
	boolean bLastMessageSent = false;

	/**
	 * Volatile, so a count changed on one thread is seen on another without taking a lock.
	 */
	volatile int nThreadsRunning = 0;
	emailThread lastPop3Thread = null;
	emailThread lastSmtpThread = null;

	emailActs acts = new emailActs(this);
	emailCnds cnds = new emailCnds(this);
	emailExpr expr = new emailExpr(this);

	public int getNumberOfConditions()
	{
		return 13;
	}

	public void createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		// The one property: non-zero runs the network actions on worker threads.
		bThreaded = (file.readInt() != 0);
	}

	/**
	 * Closes both connections; the tests call this before stopping the server, so the disconnects
	 * reach a live one.
	 */
	public void destroyRunObject(boolean bFast)
	{
		acts.Pop3Disconnect(false);
		acts.SmtpDisconnect(false);
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return cnds.get(num, cnd);
	}

	public void action(int num, CActExtension act)
	{
		acts.action(num, act);
	}

	public CValue expression(int num)
	{
		return expr.get(num);
	}

	/**
	 * Appends the message and CRLF to debugFile while debugging is on. A failure to write is
	 * ignored.
	 */
	public void saveDebug(String message)
	{
		if(bDebug)
		{
			try
			{
				// Opens in append mode on every call, so the log grows across runs and never holds
				// a file handle between messages.
				FileWriter writer = new FileWriter(debugFile, true);
				writer.write(message + "\r\n");
				writer.close();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * The whole Date header line, the date in RFC 822 form, ending in CRLF.
	 */
	public String FormDateHeader(Date date)
	{
		// A new formatter each call, since MailDateFormat is a SimpleDateFormat and must not be
		// shared between worker threads.
		return "Date: " + new MailDateFormat().format(date) + "\r\n";
	}
}
