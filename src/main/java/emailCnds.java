/*
 * Answers numbered yes/no conditions by reading the state of a shared CRunemail object: whether
 * the POP3 store and SMTP transport are connected, flags and content types of fetched messages,
 * whether the outgoing message is ready to send, whether an address parses, and whether worker
 * threads are running. get is the single entry point. It takes parameters from the condition
 * through cnd and thisObject.rh and routes each number to a private check. Every check returns
 * false rather than throwing when state is missing or an exception occurs.
 */
import Conditions.CCndExtension;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

public class emailCnds
{

	/**
	 * Condition numbers that get dispatches on; 6 and 7 have no case here, so they fall to default
	 * and return false.
	 */
	static final int CND_POP3_ISCONNECTED				= 0;
	static final int CND_SMTP_ISCONNECTED				= 1;
	static final int CND_POP3_MAILRECIVED				= 2;
	static final int CND_SMTP_LASTMESSAGESENT			= 3;
	static final int CND_POP3_HASPLAIN					= 4;
	static final int CND_POP3_HASHTML					= 5;
	static final int CND_SMTP_ENOUGHINFOTOSEND			= 8;
	static final int CND_ISVALIDADDRESS					= 9;
	static final int CND_THREADSRUNNING					= 10;
	static final int CND_POP3_ISBUSY					= 11;
	static final int CND_SMTP_ISBUSY					= 12;

	/**
	 * Shared plugin object whose fields every condition reads; it is set once by the constructor.
	 */
	CRunemail thisObject = null;

	public emailCnds(CRunemail object)
	{
		this.thisObject = object;
	}

	/**
	 * Expression parameters are evaluated through cnd against thisObject.rh before the check runs.
	 * Any number without a case returns false.
	 */
	public boolean get(int num, CCndExtension cnd)
	{
		switch (num)
		{
		case CND_POP3_ISCONNECTED:
			return this.Pop3IsConnected();
		case CND_SMTP_ISCONNECTED:
			return this.SmtpIsConnected();
		case CND_POP3_MAILRECIVED:
			return Pop3MailRecived(cnd.getParamExpression(thisObject.rh, 0));
		case CND_SMTP_LASTMESSAGESENT:
			return thisObject.bLastMessageSent;
		case CND_POP3_HASPLAIN:
			return Pop3HasPlainBody(cnd.getParamExpression(thisObject.rh, 0));
		case CND_POP3_HASHTML:
			return Pop3HasHtmlBody(cnd.getParamExpression(thisObject.rh, 0));
		case CND_SMTP_ENOUGHINFOTOSEND:
			return CanSend();
		case CND_ISVALIDADDRESS:
			return IsValidAddress(cnd.getParamExpString(thisObject.rh, 0));
		case CND_THREADSRUNNING:
			// True while at least one emailThread is between its increment and its decrement of
			// nThreadsRunning.
			return thisObject.nThreadsRunning > 0;
		case CND_POP3_ISBUSY:
			return Pop3IsBusy();
		case CND_SMTP_ISBUSY:
			return SmtpIsBusy();
			
		default:
			return false;
		}
	}

	/**
	 * False until a store exists; after that it reports the store's own connection state.
	 */
	private boolean Pop3IsConnected() 
	{
		if (thisObject.pop3Store != null)
		{
			return thisObject.pop3Store.isConnected();
		}
		else
			return false;
	}

	private boolean SmtpIsConnected() 
	{
		if (thisObject.smtpTransport != null)
		{
			return thisObject.smtpTransport.isConnected();
		}
		else
			return false;
	}

	/**
	 * The mail number is 1-based: a parameter of 1 reads pop3Messages[0], and 0 or anything above
	 * the array length gives false.
	 */
	private boolean Pop3MailRecived(int mailNo)
	{
		mailNo--;
		if (thisObject.pop3Messages != null && mailNo >= 0 && mailNo < thisObject.pop3Messages.length)
		{
			if (thisObject.pop3Messages[mailNo] != null)
			{
				return thisObject.pop3Messages[mailNo].received;
			}
		}
		
		return false;
	}

	/**
	 * For multipart content only the top-level parts are scanned, not nested multiparts; other
	 * messages use the stored contentType. Matching is a case-sensitive prefix test. Any exception
	 * is swallowed and gives false, including one from a null contentType.
	 */
	private boolean Pop3HasPlainBody(int mailNo) 
	{
		mailNo--;
		if (thisObject.pop3Messages != null && mailNo >= 0 && mailNo < thisObject.pop3Messages.length)
		{
			if (thisObject.pop3Messages[mailNo] != null)
			{	
				if (thisObject.pop3Messages[mailNo].received)
				{
					try
					{
						// Loop through body parts
						if (	thisObject.pop3Messages[mailNo].content != null && 
								( 	thisObject.pop3Messages[mailNo].content instanceof Multipart ||
									thisObject.pop3Messages[mailNo].content instanceof MimeMultipart	))
						{	
							for (int i = 0; i < ((Multipart)thisObject.pop3Messages[mailNo].content).getCount(); i++)
							{	
								BodyPart thisPart = ((Multipart)thisObject.pop3Messages[mailNo].content).getBodyPart(i);
								
								if (thisPart.getContentType().startsWith("text/plain"))
								{
									return true;
								}
							}
						}
						else
						{
							if (thisObject.pop3Messages[mailNo].contentType.startsWith("text/plain"))
							{
								return true;
							}
						}
					}
					catch (Exception ex)
					{						
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Uses the same 1-based index rule and top-level part scan as the plain-text check, matching
	 * the text/html prefix instead.
	 */
	private boolean Pop3HasHtmlBody(int mailNo) 
	{
		mailNo--;
		if (thisObject.pop3Messages != null && mailNo >= 0 && mailNo < thisObject.pop3Messages.length)
		{
			if (thisObject.pop3Messages[mailNo] != null)
			{	
				if (thisObject.pop3Messages[mailNo].received)
				{
					try
					{
						// Loop through body parts
						if (	thisObject.pop3Messages[mailNo].content != null && 
								( 	thisObject.pop3Messages[mailNo].content instanceof Multipart ||
									thisObject.pop3Messages[mailNo].content instanceof MimeMultipart	))
						{	
							for (int i = 0; i < ((Multipart)thisObject.pop3Messages[mailNo].content).getCount(); i++)
							{	
								BodyPart thisPart = ((Multipart)thisObject.pop3Messages[mailNo].content).getBodyPart(i);
								
								if (thisPart.getContentType().startsWith("text/html"))
								{
									return true;
								}
							}
						}
						else
						{
							if (thisObject.pop3Messages[mailNo].contentType.startsWith("text/html"))
							{
								return true;
							}
						}
					}
					catch (Exception ex)
					{						
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Sendable means at least one From address and at least one recipient. A MessagingException
	 * from either getter counts as not sendable.
	 */
	private boolean CanSend()
	{
		if(thisObject.smtpMessage != null)
		{
			try
			{
				if(thisObject.smtpMessage.getFrom() != null && thisObject.smtpMessage.getFrom().length > 0)
				{
					if(thisObject.smtpMessage.getAllRecipients() != null && thisObject.smtpMessage.getAllRecipients().length > 0)
						return true;
				}
			}
			catch(Exception ex)
			{
				return false;
			}
		}	
		
		return false;
	}

	/**
	 * An address is valid when the InternetAddress constructor parses it without throwing; no
	 * further check is made.
	 */
	private boolean IsValidAddress(String address)
	{
		try
		{
			new InternetAddress(address);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Only lastPop3Thread is examined: busy while that thread is alive, and idle if none was ever
	 * started.
	 */
	private boolean Pop3IsBusy() 
	{
		if (thisObject.lastPop3Thread != null)
		{
			return thisObject.lastPop3Thread.isAlive();
		}
		else
			return false;
	}

	/**
	 * Mirrors the POP3 check using lastSmtpThread.
	 */
	private boolean SmtpIsBusy() 
	{
		if (thisObject.lastSmtpThread != null)
		{
			return thisObject.lastSmtpThread.isAlive();
		}
		else
			return false;
	}

}
