/*
 * Maps numbered action codes from the host runtime to POP3 and SMTP work done with JavaMail,
 * keeping connection and message state on the shared CRunemail object rather than in this class.
 * Network actions run inline under pop3Lock or smtpLock, or, when bThreaded is set, hand a mode
 * and boxed arguments to a new emailThread and record it as the last POP3 or SMTP thread so the
 * abort actions can find it. On the POP3 side a connect sizes the pop3Messages cache from the
 * inbox count, a retrieve fills one slot, and the save, free and attachment actions then read
 * those slots by 1-based message number. On the SMTP side a connected transport must exist before
 * a message is created; recipients, headers and subject go straight onto the message, while body
 * text and attachments collect in its localContent multipart, which becomes the content only at
 * send time or is written out by hand when saving to disk.
 */
import Actions.CActExtension;

import com.sun.mail.pop3.POP3Folder;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Keeps only a reference to the runtime object; the actions read and write that object's fields,
 * so the worker threads and this class act on the same store, transport, message and caches.
 */
public class emailActs
{
	/**
	 * Action codes as passed to action(). The numbering skips 34 to 38 and 44 to 57, and the two
	 * DISCONNECTEX codes, 58 and 59, run the same disconnects as codes 1 and 9.
	 */
	static final int ACT_POP3_CONNECT = 0;
	static final int ACT_POP3_DISCONNECT = 1;
	static final int ACT_POP3_DELETE = 2;
	static final int ACT_POP3_RETRIVE = 3;
	static final int ACT_POP3_SETTIMEOUT = 4;
	static final int ACT_POP3_NOOP = 5;
	static final int ACT_POP3_RESET = 6;
	static final int ACT_POP3_UIDL = 7;
	static final int ACT_SMTP_CONNECT = 8;
	static final int ACT_SMTP_DISCONNECT = 9;
	static final int ACT_SMTP_SETTIMEOUT = 10;
	static final int ACT_SMTP_SETRECIPIANTS_TO = 11;
	static final int ACT_SMTP_REMOVE_RECIPIANT_TO = 12;
	static final int ACT_SMTP_ADDCUSTOMHEADER = 13;
	static final int ACT_SMTP_SAVETODISK = 14;
	static final int ACT_SMTP_SET_FROM = 15;
	static final int ACT_SMTP_SET_SUBJECT = 16;
	static final int ACT_SMTP_SET_XMAILER = 17;
	static final int ACT_SMTP_SET_REPLYTO = 18;
	static final int ACT_SMTP_ADD_ATTACHMENT = 19;
	static final int ACT_SMTP_CREATE_MESSAGE = 20;
	static final int ACT_SMTP_SETRECIPIANTS_CC = 21;
	static final int ACT_SMTP_REMOVE_RECIPIANT_CC = 22;
	static final int ACT_SMTP_SETRECIPIANTS_BCC = 23;
	static final int ACT_SMTP_REMOVE_RECIPIANT_BCC = 24;
	static final int ACT_SMTP_REMOVECUSTOMHEADER = 25;
	static final int ACT_SMTP_SENDMESSAGE = 26;
	static final int ACT_SMTP_ADDBODYTEXT = 27;
	static final int ACT_POP3_SAVEMAIL = 28;
	static final int ACT_POP3_FREEMAILX = 29;
	static final int ACT_POP3_FREEMAILALL = 30;
	static final int ACT_SETDEBUG = 31;
	static final int ACT_SETDEBUGFILE = 32;
	static final int ACT_POP3_SAVEATTCH = 33;
	
	static final int ACT_SMTP_SETPRIORITY = 39;
	static final int ACT_POP3_ABORTRECIEVE = 40;
	static final int ACT_SMTP_ABORTSENDING = 41;

	// extended actions
	static final int ACT_SMTP_CONNECTEX = 42;
	static final int ACT_POP3_CONNECTEX = 43;
	
	static final int ACT_POP3_DISCONNECTEX = 58;
	static final int ACT_SMTP_DISCONNECTEX = 59;

	/**
	 * Shared runtime object holding the POP3 and SMTP state, the two locks, the last worker
	 * threads, the debug settings and the bThreaded flag that decides where network actions run.
	 */
	CRunemail thisObject;
	
	public emailActs(CRunemail object)
	{
		thisObject = object;
	}

	/**
	 * Reads each parameter by position from act through thisObject.rh and calls the matching
	 * method. Numeric flags such as mime, html and ssl become true for any non-zero value. An
	 * unknown code matches no case and does nothing.
	 */
	public void action(int num, CActExtension act)
	{
		switch(num)
		{
		case ACT_POP3_CONNECT:
			Pop3Connect(act.getParamExpString(thisObject.rh, 0), act.getParamExpString(thisObject.rh, 1), act.getParamExpString(thisObject.rh, 2), act.getParamExpression(thisObject.rh, 3), thisObject.bThreaded);
			break;
		case ACT_POP3_DISCONNECT:
		case ACT_POP3_DISCONNECTEX:
			Pop3Disconnect(thisObject.bThreaded);
			break;
		case ACT_POP3_DELETE:
			Pop3Delete(act.getParamExpression(thisObject.rh, 0), thisObject.bThreaded);
			break;
		case ACT_POP3_RETRIVE:
			Pop3Retrive(act.getParamExpression(thisObject.rh, 0), thisObject.bThreaded);
			break;
		case ACT_POP3_SETTIMEOUT:
			thisObject.pop3TimeOut = act.getParamExpression(thisObject.rh, 0);
			break;
		case ACT_POP3_NOOP:
			Pop3Noop();
			break;
		case ACT_POP3_RESET:
			Pop3Reset();
			break;
		case ACT_POP3_UIDL:
			Pop3UIDL(thisObject.bThreaded);
			break;
		case ACT_SMTP_CONNECT:
			SmtpConnect(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1), act.getParamExpString(thisObject.rh, 2), act.getParamExpString(thisObject.rh, 3), act.getParamExpression(thisObject.rh, 4), act.getParamExpString(thisObject.rh, 5), thisObject.bThreaded);
			break;
		case ACT_SMTP_DISCONNECT:
		case ACT_SMTP_DISCONNECTEX:
			SmtpDisconnect(thisObject.bThreaded);
			break;
		case ACT_SMTP_SETTIMEOUT:
			thisObject.smtpTimeOut = act.getParamExpression(thisObject.rh, 0);
			break;
		case ACT_SMTP_SETRECIPIANTS_TO:
			SmtpSetRecipiantsTo(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_REMOVE_RECIPIANT_TO:
			SmtpRemoveRecipiantTo(act.getParamExpression(thisObject.rh, 0));
			break;
		case ACT_SMTP_ADDCUSTOMHEADER:
			SmtpAddCustomHeader(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_SAVETODISK:
			SmtpSaveToDisk(act.getParamFilename(thisObject.rh, 0));
			break;
		case ACT_SMTP_SET_FROM:
			SmtpSetFrom(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_SET_SUBJECT:
			SmtpSetSubject(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_SET_XMAILER:
			SmtpSetXMailer(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_SET_REPLYTO:
			SmtpSetReplyTo(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_ADD_ATTACHMENT:
			SmtpAddAttachment(act.getParamFilename(thisObject.rh, 0));
			break;
		case ACT_SMTP_CREATE_MESSAGE:
			// The first two expressions become the mime and html flags; the third is the charset,
			// where an empty string selects the default chosen in SmtpCreateMessage.
			SmtpCreateMessage(act.getParamExpression(thisObject.rh, 0)!=0, act.getParamExpression(thisObject.rh, 1)!=0, act.getParamExpString(thisObject.rh, 2));
			break;
		case ACT_SMTP_SETRECIPIANTS_CC:
			SmtpSetRecipiantsCC(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_REMOVE_RECIPIANT_CC:
			SmtpRemoveRecipiantCC(act.getParamExpression(thisObject.rh, 0));
			break;
		case ACT_SMTP_SETRECIPIANTS_BCC:
			SmtpSetRecipiantsBCC(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_SMTP_REMOVE_RECIPIANT_BCC:
			SmtpRemoveRecipiantBCC(act.getParamExpression(thisObject.rh, 0));
			break;
		case ACT_SMTP_REMOVECUSTOMHEADER:
			SmtpRemoveCustomHeader(act.getParamExpression(thisObject.rh, 0));
			break;
		case ACT_SMTP_SENDMESSAGE:
			SmtpSendMessage(thisObject.bThreaded);
			break;
		case ACT_SMTP_ADDBODYTEXT:
			SmtpAddBodyText(act.getParamExpString(thisObject.rh, 0));
			break;
		case ACT_POP3_SAVEMAIL:
			Pop3SaveMail(act.getParamExpression(thisObject.rh, 0), act.getParamFilename(thisObject.rh, 1));
			break;
		case ACT_POP3_FREEMAILX:
			Pop3FreeMailX(act.getParamExpression(thisObject.rh, 0));
			break;
		case ACT_POP3_FREEMAILALL:
			Pop3FreeMailAll();
			break;
		case ACT_SETDEBUG:
			// Any non-zero value turns debug output on; zero turns it off.
			thisObject.bDebug = (act.getParamExpression(thisObject.rh, 0) != 0);
			break;
		case ACT_SETDEBUGFILE:
			thisObject.debugFile = act.getParamExpString(thisObject.rh, 0);
			break;		

		case ACT_POP3_SAVEATTCH:
			Pop3SaveAttachment(act.getParamExpression(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1), act.getParamExpString(thisObject.rh, 2));
			break;
		
		case ACT_SMTP_SETPRIORITY:
			SmtpSetPriority(act.getParamExpression(thisObject.rh, 0));
			break;
		case ACT_POP3_ABORTRECIEVE:
			Pop3AbortRecieving();
			break;
		case ACT_SMTP_ABORTSENDING:
			SmtpAbortSending();
			break;

		case ACT_SMTP_CONNECTEX:
			SmtpConnectEx(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1), act.getParamExpString(thisObject.rh, 2), act.getParamExpString(thisObject.rh, 3), act.getParamExpression(thisObject.rh, 4), act.getParamExpression(thisObject.rh, 5)!=0, thisObject.bThreaded);
			break;
		case ACT_POP3_CONNECTEX:
			Pop3ConnectEx(act.getParamExpString(thisObject.rh, 0), act.getParamExpString(thisObject.rh, 1), act.getParamExpString(thisObject.rh, 2), act.getParamExpression(thisObject.rh, 3), act.getParamExpression(thisObject.rh, 4)!=0, thisObject.bThreaded);
			break;
		}
	}

//////////////////////////////////////////////////////////////////////////////////////////
// ACTIONS
	public void Pop3Connect(String address, String user, String password, int port, boolean newThread)
	{
		// With newThread set, the arguments are boxed in the order address, user, password, port
		// and the work moves to an emailThread stored as lastPop3Thread; otherwise the connect
		// runs here while holding pop3Lock.
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.POP3_CONNECT, this, new Object[]{address, user, password, port});
			thisObject.lastPop3Thread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.pop3Lock)
			{
				// The current store, if any, is closed before it is replaced, so a reconnect does
				// not leave the earlier connection open.
				Pop3Disconnect(false);
				// The session's own properties, over the JVM's, so no key put here reaches a later
				// session.
				Properties props = new Properties(System.getProperties());
				props.put("mail.pop3.host", address);
				props.put("mail.pop3.port", Integer.toString(port));
				// connect() below is called without credentials, so the session asks this
				// authenticator for user and password when the server requires a login.
				Session session = Session.getInstance(props, new emailAuthenticator(user, password));
				try
				{
					thisObject.pop3Store = session.getStore("pop3");
					thisObject.pop3Store.connect();
	        
					// count messages in inbox
					Folder f = thisObject.pop3Store.getFolder("INBOX");
					f.open(Folder.READ_ONLY);
					// Sizes the message cache to the inbox count at connect time: 12 messages give
					// slots 0 to 11 for message numbers 1 to 12, each null until Pop3Retrive fills
					// it. If the connect throws, only the debug log sees it and the previous array
					// stays in place.
					thisObject.pop3Messages = new emailPop3Message[f.getMessageCount()];
					// Closing with false expunges nothing; each later action opens the inbox again
					// itself.
					f.close(false);
				}
				catch(MessagingException e)
				{
					thisObject.saveDebug(e.getMessage());
				}
			}
		}
	}
	
	public void Pop3ConnectEx(String address, String user, String password, int port, boolean ssl, boolean newThread)
	{
		if(newThread)
		{
			// Same as Pop3Connect, with ssl boxed as a fifth argument so the worker can pass it
			// back.
			emailThread t = new emailThread(emailThread.POP3_CONNECTEX, this, new Object[]{address, user, password, port, ssl});
			thisObject.lastPop3Thread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.pop3Lock)
			{
				Pop3Disconnect(false);
				Properties props = new Properties(System.getProperties());
				// With ssl, the POP3 socket is created by the JSSE SSLSocketFactory on the same
				// port, fallback false stops a retry over a plain socket when the SSL handshake
				// fails, and the server certificate must match the host name.
				if(ssl)
				{
					try
					{
						// Adding a provider already installed returns -1 instead of throwing; any
						// exception here is ignored so the connect still goes ahead.
						Security.addProvider(new Provider());
					}
					catch(Exception e) {}
					props.put("mail.pop3.socketFactory.port", Integer.toString(port));
					props.put("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.put("mail.pop3.socketFactory.fallback", "false");
					props.put("mail.pop3.ssl.checkserveridentity", "true");
				}
				props.put("mail.pop3.host", address);
				props.put("mail.pop3.port", Integer.toString(port));
				Session session = Session.getInstance(props, new emailAuthenticator(user, password));
				try
				{
					thisObject.pop3Store = session.getStore("pop3");
					thisObject.pop3Store.connect();
	        
					// count messages in inbox
					Folder f = thisObject.pop3Store.getFolder("INBOX");
					f.open(Folder.READ_ONLY);
					thisObject.pop3Messages = new emailPop3Message[f.getMessageCount()];
					f.close(false);
				}
				catch(MessagingException e)
				{
					thisObject.saveDebug(e.getMessage());
				}
			}
		}
	}

	public void Pop3Disconnect(boolean newThread)
	{
		// The store reference and pop3Messages are left as they are; a later successful connect
		// replaces both.
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.POP3_DISCONNECT, this, null);
			thisObject.lastPop3Thread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.pop3Lock)
			{
				if(thisObject.pop3Store!=null)
				{
					try
					{
						thisObject.pop3Store.close();
					}
					catch(MessagingException e)
					{
						thisObject.saveDebug(e.getMessage());
					}
				}
			}
		}
	}

	public void Pop3Delete(int messageNo, boolean newThread)
	{
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.POP3_DELETE, this, new Object[]{messageNo});
			thisObject.lastPop3Thread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.pop3Lock)
			{
				// Message numbers arrive 1-based; after the decrement 0 is the first message, and
				// the +1 below converts back for JavaMail's own 1-based getMessage. A number of 0,
				// a negative one or one above the count is skipped.
				messageNo--;
				if(thisObject.pop3Store!=null && thisObject.pop3Store.isConnected())
				{
					try
					{
						Folder folder = thisObject.pop3Store.getFolder("INBOX");
						// READ_WRITE is required to set the DELETED flag, and close(true) expunges
						// so the marked message is removed when the folder closes instead of
						// staying only flagged.
						folder.open(Folder.READ_WRITE);
						if(messageNo>=0 && messageNo<folder.getMessageCount())
						{
							// marks for deletion
							folder.getMessage(messageNo+1).setFlag(Flags.Flag.DELETED, true);
						}
						folder.close(true);
					}
					catch(MessagingException e)
					{
						thisObject.saveDebug(e.getMessage());
					}
				}
			}
		}
	}

	public void Pop3Retrive(int messageNo, boolean newThread)
	{
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.POP3_RETRIEVE, this, new Object[]{messageNo});
			thisObject.lastPop3Thread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.pop3Lock)
			{
				messageNo--;
				if(thisObject.pop3Store!=null && thisObject.pop3Store.isConnected())
				{
					try
					{
						Folder folder = thisObject.pop3Store.getFolder("INBOX");
						folder.open(Folder.READ_WRITE);
						if(messageNo>=0 && messageNo<folder.getMessageCount())
						{
							// A fresh entry replaces whatever the slot held, so retrieving the
							// same number twice fetches it again.
							thisObject.pop3Messages[messageNo] = new emailPop3Message();
							Message msg = folder.getMessage(messageNo+1);
							thisObject.pop3Messages[messageNo].msg = msg;
							thisObject.pop3Messages[messageNo].size = msg.getSize();
							thisObject.pop3Messages[messageNo].sentDate = msg.getSentDate();
							thisObject.pop3Messages[messageNo].contentType = msg.getContentType();
							thisObject.pop3Messages[messageNo].disposition = msg.getDisposition();
							// Headers are copied into a list now so they can be read later without
							// going back to the server.
							thisObject.pop3Messages[messageNo].allHeaders = Collections.list(msg.getAllHeaders());
							// getInputStream and getContent both fetch the message body; the
							// stream feeds Pop3SaveMail and the content feeds Pop3SaveAttachment.
							thisObject.pop3Messages[messageNo].inputStream = msg.getInputStream();
							thisObject.pop3Messages[messageNo].content = msg.getContent();
							// An aborted retrieve, its worker interrupted, leaves the message
							// unreceived. Otherwise this records the most recent retrieval.
							if(!Thread.currentThread().isInterrupted())
							{
								thisObject.pop3Messages[messageNo].received = true;
								thisObject.pop3RetreivingMessage = thisObject.pop3Messages[messageNo];
							}
						}
						folder.close(true);
					}
					catch(Exception e)
					{
						thisObject.saveDebug(e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Runs on the calling thread regardless of bThreaded, waiting on pop3Lock while a worker holds
	 * it.
	 */
	private void Pop3Noop()
	{
		synchronized(thisObject.pop3Lock)
		{
			// On a POP3 store isConnected() sends NOOP, and logs in again where the connection
			// had closed.
			if(thisObject.pop3Store!=null)
			{
				thisObject.pop3Store.isConnected();
			}
		}
	}

	private void Pop3Reset()
	{
	}

	public void Pop3UIDL(boolean newThread)
	{
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.POP3_UIDL, this, null);
			thisObject.lastPop3Thread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.pop3Lock)
			{
				if(thisObject.pop3Store!=null && thisObject.pop3Store.isConnected())
				{
					try
					{
						// fetch the UID of the first message in the inbox
						POP3Folder folder = (POP3Folder)thisObject.pop3Store.getFolder("INBOX");
						folder.open(Folder.READ_ONLY);
						if(folder.getMessageCount()>0)
						{
							folder.getUID(folder.getMessage(1));
						}
						folder.close(false);
					}
					catch(MessagingException e)
					{
						thisObject.saveDebug(e.getMessage());
					}
				}
			}
		}
	}
	
	public void SmtpConnect(String address, int authMethod, String user, String password, int port, String localAddress, boolean newThread)
	{
		if(newThread)
		{
			// The arguments are boxed in the order address, authMethod, user, password, port,
			// localAddress; the thread is kept as lastSmtpThread.
			emailThread t = new emailThread(emailThread.SMTP_CONNECT, this, new Object[]{address, authMethod, user, password, port, localAddress});
			thisObject.lastSmtpThread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.smtpLock)
			{
				// Any open transport is closed first so a reconnect replaces it rather than
				// leaving two connections.
				SmtpDisconnect(false);
				Properties props = new Properties(System.getProperties());
				props.put("mail.smtp.host", address);
				props.put("mail.smtp.port", Integer.toString(port));
				// An empty local address leaves mail.smtp.localaddress unset.
				if(localAddress.length()>0)
				{
					props.put("mail.smtp.localaddress", localAddress);
				}
				// Auth codes outside 0 to 3 fall back to 0, which leaves mail.smtp.auth unset.
				// Codes 1, 2 and 3 enable authentication and restrict it to DIGEST-MD5, LOGIN or
				// PLAIN; for example 7 becomes 0 and the transport connects without logging in.
				if(authMethod<0 || authMethod>3)
				{
					authMethod = 0;
				}
				if(authMethod!=0)
				{
					props.put("mail.smtp.auth", "true");
					switch(authMethod)
					{
					case 1:
						props.put("mail.smtp.auth.mechanisms", "DIGEST-MD5");
						break;
					case 2:
						props.put("mail.smtp.auth.mechanisms", "LOGIN");
						break;
					case 3:
						props.put("mail.smtp.auth.mechanisms", "PLAIN");
						break;
					}
				}
				try
				{
					// No authenticator is given; the credentials go straight to connect(). The
					// session is kept on thisObject because SmtpCreateMessage builds new messages
					// from it.
					thisObject.smtpSession = Session.getInstance(props);
					thisObject.smtpTransport = thisObject.smtpSession.getTransport("smtp");
					thisObject.smtpTransport.connect(user, password);
				}
				catch(MessagingException e)
				{
					thisObject.saveDebug(e.getMessage());
				}
			}
		}
	}

	/**
	 * Same as SmtpConnect except that no local address is bound and ssl makes the transport open
	 * its socket through SSL on the given port, with the same socket factory settings as
	 * Pop3ConnectEx.
	 */
	public void SmtpConnectEx(String address, int authMethod, String user, String password, int port, boolean ssl, boolean newThread)
	{
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.SMTP_CONNECTEX, this, new Object[]{address, authMethod, user, password, port, ssl});
			thisObject.lastSmtpThread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.smtpLock)
			{
				SmtpDisconnect(false);
				Properties props = new Properties(System.getProperties());
				props.put("mail.smtp.host", address);
				props.put("mail.smtp.port", Integer.toString(port));
				if(ssl)
				{
					try
					{
						Security.addProvider(new Provider());
					}
					catch(Exception e) {}
					props.put("mail.smtp.socketFactory.port", Integer.toString(port));
					props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
					props.put("mail.smtp.socketFactory.fallback", "false");
					props.put("mail.smtp.ssl.checkserveridentity", "true");
				}
				if(authMethod<0 || authMethod>3)
				{
					authMethod = 0;
				}
				if(authMethod!=0)
				{
					props.put("mail.smtp.auth", "true");
					switch(authMethod)
					{
					case 1:
						props.put("mail.smtp.auth.mechanisms", "DIGEST-MD5");
						break;
					case 2:
						props.put("mail.smtp.auth.mechanisms", "LOGIN");
						break;
					case 3:
						props.put("mail.smtp.auth.mechanisms", "PLAIN");
						break;
					}
				}
				try
				{
					thisObject.smtpSession = Session.getInstance(props);
					thisObject.smtpTransport = thisObject.smtpSession.getTransport("smtp");
					thisObject.smtpTransport.connect(user, password);
				}
				catch(MessagingException e)
				{
					thisObject.saveDebug(e.getMessage());
				}
			}
		}
	}

	public void SmtpDisconnect(boolean newThread)
	{
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.SMTP_DISCONNECT, this, null);
			thisObject.lastSmtpThread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.smtpLock)
			{
				if(thisObject.smtpTransport!=null)
				{
					try
					{
						thisObject.smtpTransport.close();
						// Clearing the reference makes SmtpCreateMessage and SmtpSendMessage do
						// nothing until the next connect; if close() throws, the old reference is
						// kept.
						thisObject.smtpTransport = null;
					}
					catch(MessagingException e)
					{
						thisObject.saveDebug(e.getMessage());
					}
				}
			}
		}
	}

  /**
   * Replaces the whole TO list rather than adding to it. Commas and semicolons both separate
   * entries, so a string with one comma and one semicolon gives three addresses. One entry that
   * fails to parse throws before setRecipients, leaving the old list unchanged.
   */
  private void SmtpSetRecipiantsTo(String recipients)
  {
    if(thisObject.smtpMessage != null)
    {
			String[] receivers = recipients.split("[,;]");
			InternetAddress[] addressTo = new InternetAddress[receivers.length];
			try
			{
				for(int i=0; i<receivers.length; i++)
				{
					addressTo[i]= new InternetAddress(receivers[i]);
				}
				thisObject.smtpMessage.setRecipients(Message.RecipientType.TO, addressTo);
				thisObject.smtpMessage.saveChanges();
			}
			catch (Exception e)
			{
				thisObject.saveDebug(e.getMessage());
			}
    }
  }

  private void SmtpRemoveRecipiantTo(int index)
  {
    if(thisObject.smtpMessage != null)
    {
    	try
    	{
    		// The index is 0-based. With three recipients, index 1 keeps entries 0 and 2. If there
    		// are no recipients, getRecipients returns null and the exception is swallowed, so
    		// nothing changes; an index outside the list changes nothing either.
    		if(index<0 || index>=thisObject.smtpMessage.getRecipients(Message.RecipientType.TO).length) return;
    		InternetAddress[] newAddressTo = new InternetAddress[thisObject.smtpMessage.getRecipients(Message.RecipientType.TO).length - 1];
    		for(int i=0; i<newAddressTo.length; i++)
    		{
    			// getRecipients is read again on each pass; slots before index copy across
    			// unchanged and later ones take the entry one further on, which skips the removed
    			// address.
    			newAddressTo[i] = (InternetAddress)thisObject.smtpMessage.getRecipients(Message.RecipientType.TO)[i<index ? i : (i+1)];
    		}
    		thisObject.smtpMessage.setRecipients(Message.RecipientType.TO, newAddressTo);
    		thisObject.smtpMessage.saveChanges();
    	}
    	catch(Exception e) {}
    }
  }

  /**
   * Splits at the first colon, so "X-Tag: abc" gives name "X-Tag" and value " abc" with its
   * leading space kept; without a colon the name is empty and the whole string is the value. Names
   * are listed once in smtpMessageCustomHeaders, compared case-sensitively, so the remove and save
   * actions can find them by position, while setHeader replaces any earlier value of that name.
   */
  private void SmtpAddCustomHeader(String header)
  {
    if(thisObject.smtpMessage != null)
    {
    	try
    	{
    		String name = "";
    		String text = header;
    		if(header.indexOf(":") >= 0)
    		{
    			name = header.substring(0, header.indexOf(":"));
    			text = header.substring(header.indexOf(":")+1);
    		}
    		boolean exists = false;
    		for(int i=0; i<thisObject.smtpMessageCustomHeaders.size(); i++)
    		{
    			if (thisObject.smtpMessageCustomHeaders.get(i).equals(name))
    			{
    				exists = true;
    			}
    		}
    		if(!exists)
    		{
    			thisObject.smtpMessageCustomHeaders.add(name);
    		}
    		thisObject.smtpMessage.setHeader(name, text);
    		thisObject.smtpMessage.saveChanges();
    	}
    	catch(Exception e) {}
    }
  }

  /**
   * Builds the headers by hand rather than through the message's own writeTo: From, To, optional
   * Cc, Subject, optional X-Mailer, MIME-Version, Content-Type, optional Reply-To, the date,
   * optional X-Priority and then the custom headers, followed by a blank line and each part. BCC
   * recipients are not written. Any failure is dropped silently and the streams are then closed.
   */
  private void SmtpSaveToDisk(String filename)
  {
    if(thisObject.smtpMessage != null && filename.length()>0)
    {
      FileOutputStream  fos = null;
      BufferedOutputStream  bos = null;
      DataOutputStream dos = null;

      try
      {
        fos = new FileOutputStream(filename);
        bos = new BufferedOutputStream (fos);
        dos = new DataOutputStream(bos);

        String toHeader = "";
        // A null TO list still produces a To: line, left empty.
        Address[] recipients = thisObject.smtpMessage.getRecipients(Message.RecipientType.TO);
        if(recipients != null)
        {
          for(int i=0;i<recipients.length;i++)
          {
            if(i>0) toHeader += ",";
            toHeader += recipients[i].toString();
          }
        }

        String ccHeader = "";
        Address[] ccs = thisObject.smtpMessage.getRecipients(Message.RecipientType.CC);
        if(ccs != null)
        {
          for(int i=0;i<ccs.length;i++)
          {
            if(i>0) ccHeader += ",";
            ccHeader += ccs[i].toString();
          }
        }

        String sHeader = "From: ";
        // Only the first From address is written, and further down only the first Reply-To
        // address.
        if(thisObject.smtpMessage.getFrom() != null && thisObject.smtpMessage.getFrom().length>0)
        {
          sHeader += thisObject.smtpMessage.getFrom()[0].toString();
        }
        sHeader += "\r\nTo: "+toHeader+"\r\n";

        if(ccHeader.length()>0)
        {
          sHeader += "Cc: "+ccHeader+"\r\n";
        }

        sHeader += "Subject: "+thisObject.smtpMessage.getSubject();

        // getHeader matches names without regard to case, so this finds the value that
        // SmtpSetXMailer stores.
        if(thisObject.smtpMessage.getHeader("X-mailer") != null && thisObject.smtpMessage.getHeader("X-mailer").length>0)
        {
          sHeader += "\r\nX-Mailer: "+thisObject.smtpMessage.getHeader("X-mailer")[0];
        }

        sHeader += "\r\n";

  			sHeader += "MIME-Version: 1.0\r\n";
  			sHeader += "Content-Type: " + thisObject.smtpMessage.getContentType()+"\r\n";

        if(thisObject.smtpMessage.getReplyTo() != null && thisObject.smtpMessage.getReplyTo().length>0)
        {
  				sHeader += "Reply-To: "+thisObject.smtpMessage.getReplyTo()[0].toString()+"\r\n";
        }

 				// The date text from FormDateHeader is appended with no separator added here.
 				sHeader += thisObject.FormDateHeader(Calendar.getInstance().getTime());

        if(thisObject.smtpMessage.getHeader("X-Priority") != null && thisObject.smtpMessage.getHeader("X-Priority").length>0)
        {
  				sHeader += "X-Priority: "+thisObject.smtpMessage.getHeader("X-Priority")[0]+"\r\n";
        }

        // Insert custom headers
        for(int i=0; i<thisObject.smtpMessageCustomHeaders.size(); i++)
        {
          // Only names that still have a value are written, so a header cleared by
          // SmtpRemoveCustomHeader is left out although its name stays in the list.
          if(thisObject.smtpMessage.getHeader(thisObject.smtpMessageCustomHeaders.get(i)) != null && thisObject.smtpMessage.getHeader(thisObject.smtpMessageCustomHeaders.get(i)).length>0)
          {
            sHeader += thisObject.smtpMessageCustomHeaders.get(i)+": ";
            sHeader += thisObject.smtpMessage.getHeader(thisObject.smtpMessageCustomHeaders.get(i))[0]+"\r\n";
          }
       }

        // the main header is written
        dos.write(sHeader.getBytes());
        dos.write("\r\n".getBytes());

        // write parts
        if(thisObject.smtpMessage.localContent != null && (thisObject.smtpMessage.localContent instanceof Multipart || thisObject.smtpMessage.localContent instanceof MimeMultipart))
        {
          for(int i=0; i<thisObject.smtpMessage.localContent.getCount(); i++)
          {
            BodyPart part = thisObject.smtpMessage.localContent.getBodyPart(i);
            String partHeader;
            // A part counts as an attachment when it has a non-empty file name; such parts get a
            // base64 header, other parts a text header with the charset chosen in
            // SmtpCreateMessage.
            if(part.getFileName() != null && part.getFileName().length()>0)
            {
              partHeader =  "\r\n\r\n--?\r\n";
  						partHeader += "Content-Type: ";
  						partHeader += part.getContentType()+";";
  						partHeader += " name=\""+part.getFileName()+"\"";
  						partHeader += "\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\""+part.getFileName()+"\"\r\n";
            }
            else
            {
              partHeader =  "\r\n--?\r\n";
  						partHeader += "Content-Type: ";
  						partHeader += part.getContentType()+";";
  						partHeader += " charset="+thisObject.charSet+"\r\n";
            }
  					partHeader += "\r\n";

  					dos.write(partHeader.getBytes());
            // An attachment's bytes are written in base64, as its part header says; a text part's
            // content is written through toString().
            if(part.getFileName() != null && part.getFileName().length()>0)
            {
              // The encoder wraps dos without closing it; flush pushes out its pending bytes so
              // the next part starts after the complete encoded data.
              OutputStream base64 = MimeUtility.encode(dos, "base64");
              part.getDataHandler().writeTo(base64);
              base64.flush();
            }
            else
            {
              dos.write(part.getContent().toString().getBytes());
            }
          }
        }
        dos.flush();

      }
      catch(Exception e) {}

      try
      {
        if(fos != null)
        {
            fos.close();
        }
        if(bos != null)
        {
            bos.close();
        }
        if(dos != null)
        {
            dos.close();
        }
      }
      catch(Exception e) {}
    }
  }

  private void SmtpSetFrom(String from)
  {
    // An empty string leaves From unchanged; otherwise the single address replaces any earlier
    // sender.
    if(thisObject.smtpMessage != null && from.length()>0)
    {
      try
      {
        thisObject.smtpMessage.setFrom(new InternetAddress(from));
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

  private void SmtpSetSubject(String subject)
  {
    // Unlike From and Reply-To, an empty subject is still set.
    if(thisObject.smtpMessage != null)
    {
      try
      {
        thisObject.smtpMessage.setSubject(subject);
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

  private void SmtpSetXMailer(String xMailer)
  {
    if(thisObject.smtpMessage != null)
    {
      try
      {
        thisObject.smtpMessage.setHeader("X-mailer", xMailer);
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

  private void SmtpSetReplyTo(String replyTo)
  {
    // Replaces the whole Reply-To list with this one address; an empty string leaves it as is.
    if(thisObject.smtpMessage != null && replyTo.length()>0)
    {
      try
      {
        thisObject.smtpMessage.setReplyTo(new Address[]{new InternetAddress(replyTo)});
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

  private void SmtpAddAttachment(String filename)
  {
    // The file is not read here: FileDataSource opens it when the part's data is written during
    // send or SmtpSaveToDisk, so a missing file shows up only then. The part name is the file name
    // without its directories, from getName(). A multipart is created when localContent has none
    // yet.
    if(thisObject.smtpMessage != null && filename.length()>0)
    {
      try
      {
        BodyPart newBodyPart = new MimeBodyPart();

        FileDataSource fds = new FileDataSource(filename);
        newBodyPart.setDataHandler(new DataHandler(fds));
        newBodyPart.setFileName(fds.getName());
        if(thisObject.smtpMessage.localContent != null && (thisObject.smtpMessage.localContent instanceof Multipart || thisObject.smtpMessage.localContent instanceof MimeMultipart))
        {
          thisObject.smtpMessage.localContent.addBodyPart(newBodyPart);
        }
        else
        {
          Multipart multipart = new MimeMultipart();
          multipart.addBodyPart(newBodyPart);
          thisObject.smtpMessage.localContent = multipart;
        }
      }
      catch(Exception e) {}
    }
  }

	/**
	 * Works only with a connected transport; otherwise the current message, if any, stays in use.
	 * A new message starts with an empty custom header list and sets charSet, defaulting to
	 * iso-8859-1 when charset is empty; bHtml later chooses html or plain text in SmtpAddBodyText.
	 */
	private void SmtpCreateMessage(boolean mime, boolean html, String charset)
	{
		if(thisObject.smtpTransport!=null && thisObject.smtpTransport.isConnected())
		{
			thisObject.smtpMessage = new emailSmtpMessage(thisObject.smtpSession);
			if(charset.length()>0)
			{
				thisObject.charSet = charset;
			}
			else
			{
				thisObject.charSet = "iso-8859-1";
			}
			thisObject.bMime = mime;
			thisObject.bHtml = html;
			thisObject.smtpMessageCustomHeaders = new ArrayList<>();
		}
	}

	private void SmtpSetRecipiantsCC(String recipients)
	{
    if(thisObject.smtpMessage != null)
    {
			// Same parsing as SmtpSetRecipiantsTo, applied to the CC list.
			String[] receivers = recipients.split("[,;]");
			InternetAddress[] addressTo = new InternetAddress[receivers.length];
      try
      {
        for(int i=0; i<receivers.length; i++)
        {
          addressTo[i]= new InternetAddress(receivers[i]);
				}
        thisObject.smtpMessage.setRecipients(Message.RecipientType.CC, addressTo);
        thisObject.smtpMessage.saveChanges();
      }
      catch (Exception e)
      {
        thisObject.saveDebug(e.getMessage());
      }
    }
	}
	
  private void SmtpRemoveRecipiantCC(int index)
  {
    // Same removal as SmtpRemoveRecipiantTo, applied to the CC list, with the same 0-based index.
    if(thisObject.smtpMessage != null)
    {
      try
      {
        if(index<0 || index>=thisObject.smtpMessage.getRecipients(Message.RecipientType.CC).length) return;
        InternetAddress[] newAddressTo = new InternetAddress[thisObject.smtpMessage.getRecipients(Message.RecipientType.CC).length - 1];
        for(int i=0; i<newAddressTo.length; i++)
        {
          newAddressTo[i] = (InternetAddress)thisObject.smtpMessage.getRecipients(Message.RecipientType.CC)[i<index ? i : (i+1)];
        }
        thisObject.smtpMessage.setRecipients(Message.RecipientType.CC, newAddressTo);
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

	private void SmtpSetRecipiantsBCC(String recipients)
	{
		if(thisObject.smtpMessage != null)
		{
			// Same parsing as SmtpSetRecipiantsTo, applied to the BCC list.
			String[] receivers = recipients.split("[,;]");
			InternetAddress[] addressTo = new InternetAddress[receivers.length];
			try
			{
				for(int i=0; i<receivers.length; i++)
				{
					addressTo[i]= new InternetAddress(receivers[i]);
				}
				thisObject.smtpMessage.setRecipients(Message.RecipientType.BCC, addressTo);
				thisObject.smtpMessage.saveChanges();
			}
			catch(Exception e)
			{
				thisObject.saveDebug(e.getMessage());
			}
		}
	}
	
  private void SmtpRemoveRecipiantBCC(int index)
  {
    // Same removal as SmtpRemoveRecipiantTo, applied to the BCC list.
    if(thisObject.smtpMessage != null)
    {
      try
      {
        if(index<0 || index>=thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC).length) return;
        InternetAddress[] newAddressTo = new InternetAddress[thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC).length - 1];
        for(int i=0; i<newAddressTo.length; i++)
        {
          newAddressTo[i] = (InternetAddress)thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC)[i<index ? i : (i+1)];
        }
        thisObject.smtpMessage.setRecipients(Message.RecipientType.BCC, newAddressTo);
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

  /**
   * Removes a header's value by its 0-based position in smtpMessageCustomHeaders but keeps the
   * name in the list, so positions of later names do not shift and adding the name again reuses
   * its slot. After adding A then B, index 1 removes B's value.
   */
  private void SmtpRemoveCustomHeader(int index)
  {
    if(thisObject.smtpMessage != null)
    {
      try
      {
        if(index>=0 && index<thisObject.smtpMessageCustomHeaders.size())
        {
          thisObject.smtpMessage.removeHeader(thisObject.smtpMessageCustomHeaders.get(index));
        }
        thisObject.smtpMessage.saveChanges();
      }
      catch(Exception e) {}
    }
  }

	public void SmtpSendMessage(boolean newThread)
	{
		if(newThread)
		{
			emailThread t = new emailThread(emailThread.SMTP_SEND, this, null);
			thisObject.lastSmtpThread = t;
			t.start();
		}
		else
		{
			synchronized(thisObject.smtpLock)
			{
				// Cleared before anything else so that a skipped or failed send reads as not sent.
				thisObject.bLastMessageSent = false;
				if(thisObject.smtpMessage!=null && thisObject.smtpTransport!=null)
				{
					try
					{
						// localContent becomes the message content only now, so body text and
						// attachments added after creation all go out; getAllRecipients gathers
						// TO, CC and BCC for the envelope.
						thisObject.smtpMessage.setContent(thisObject.smtpMessage.localContent);
						thisObject.smtpMessage.saveChanges();
						thisObject.smtpTransport.sendMessage(thisObject.smtpMessage, thisObject.smtpMessage.getAllRecipients());
						thisObject.bLastMessageSent = true;
					}
					catch(Exception e)
					{
						thisObject.saveDebug(e.getMessage());
					}
				}
			}
		}
	}

  /**
   * Empty text does nothing. With a multipart already present, the text replaces the content of
   * its first part that has no file name; with none, a new multipart holding only this text part
   * is created.
   */
  private void SmtpAddBodyText(String text)
  {
    if(thisObject.smtpMessage != null && text.length()>0)
    {
      try
      {
				if(thisObject.smtpMessage.localContent != null && (thisObject.smtpMessage.localContent instanceof Multipart || thisObject.smtpMessage.localContent instanceof MimeMultipart))
        {
					for(int i=0; i<thisObject.smtpMessage.localContent.getCount(); i++)
          {
            MimeBodyPart thisPart = (MimeBodyPart)thisObject.smtpMessage.localContent.getBodyPart(i);
            if(thisPart.getFileName() == null || thisPart.getFileName().length() == 0)
            {
							if(thisObject.bHtml)
							{
								// The text is stored with the charset chosen when the message was
								// created and the html or plain subtype taken from bHtml.
								thisPart.setText(text, thisObject.charSet, "html");
							}
							else
							{
								thisPart.setText(text, thisObject.charSet, "plain");
							}
              // Setting i to the count ends the loop after the first text part.
              i = thisObject.smtpMessage.localContent.getCount();
            }
          }
        }
        else
        {
          MimeBodyPart newBodyPart = new MimeBodyPart();
					if(thisObject.bHtml)
					{
						newBodyPart.setText(text, thisObject.charSet, "html");
					}
					else
					{
						newBodyPart.setText(text, thisObject.charSet, "plain");
					}
          Multipart multipart = new MimeMultipart();
          multipart.addBodyPart(newBodyPart);
          thisObject.smtpMessage.localContent = multipart;
        }
      }
      catch(Exception e) {}
    }
  }

	/**
	 * Copies the cached message's content stream to the file byte by byte. It needs a slot that
	 * Pop3Retrive filled and marked received; messageNo is 1-based, and the work runs on the
	 * calling thread without taking pop3Lock.
	 */
	private void Pop3SaveMail(int messageNo, String filename)
	{
		messageNo--;
		if(thisObject.pop3Store != null)
		{
			try
			{
				if(messageNo>=0 && messageNo<thisObject.pop3Messages.length && thisObject.pop3Messages[messageNo]!=null && thisObject.pop3Messages[messageNo].received)
				{
					FileOutputStream  fos = null;
					BufferedOutputStream  bos = null;
					DataOutputStream dos = null;

					try
					{
						fos = new FileOutputStream(filename);
						bos = new BufferedOutputStream (fos);
						dos = new DataOutputStream(bos);
						
						InputStream msgStream = thisObject.pop3Messages[messageNo].inputStream;
		        
		        for(int b=msgStream.read();b!=-1;b=msgStream.read() )
		        {
		       		dos.write(b);
		        }
		        dos.flush();
		        msgStream.reset();

					}
					catch(Exception e) {}

					try
					{
						if(fos != null)
						{
								fos.close();
						}
						if(bos != null)
						{
								bos.close();
						}
						if(dos != null)
						{
								dos.close();
						}
					}
					catch(Exception e) {}
				}
			}
			catch(Exception e) {}
		}
	}

	private void Pop3FreeMailX(int messageNo)
	{
		// Clearing the slot makes Pop3SaveMail and Pop3SaveAttachment skip that message until it
		// is retrieved again; numbers out of range are ignored.
		messageNo--;
		if(messageNo>=0 && messageNo<thisObject.pop3Messages.length)
		{
			thisObject.pop3Messages[messageNo] = null;
		}
	}

	private void Pop3FreeMailAll()
	{
		// Clears every slot but keeps the array length set at connect time.
		for(int i=0; i<thisObject.pop3Messages.length; i++)
		{
			thisObject.pop3Messages[i] = null;
		}
	}
	
	/**
	 * attachmentNo is 1-based and counts only top-level parts whose disposition is attachment,
	 * compared without regard to case. For parts [text, attachment, inline, attachment],
	 * attachmentNo 2 selects the fourth part; 0 or a number above the count writes nothing.
	 */
	private void Pop3SaveAttachment(int messageNo, int attachmentNo, String filename)
	{
		messageNo--;
		if(messageNo>=0 && messageNo<thisObject.pop3Messages.length && thisObject.pop3Messages[messageNo]!=null && thisObject.pop3Messages[messageNo].received)
		{
			try
			{
				if(thisObject.pop3Messages[messageNo].content instanceof Multipart || thisObject.pop3Messages[messageNo].content instanceof MimeMultipart)
				{
					Multipart multiPart = (Multipart)thisObject.pop3Messages[messageNo].content;
					int attachmentC = 0;
					for(int i=0; i<multiPart.getCount(); i++)
					{
						Part part = multiPart.getBodyPart(i);						
						if(part.getDisposition()!=null && part.getDisposition().equalsIgnoreCase(Part.ATTACHMENT))
						{
							attachmentC++;
							if(attachmentC==attachmentNo)
							{
								FileOutputStream  fos = null;
								BufferedOutputStream  bos = null;
								DataOutputStream dos = null;

								try
								{
									fos = new FileOutputStream(filename);
									bos = new BufferedOutputStream (fos);
									dos = new DataOutputStream(bos);
									
									InputStream partStream = part.getInputStream();
					        
					        for(int b=partStream.read();b!=-1;b=partStream.read() )
					        {
					       		dos.write(b);
					        }
					        dos.flush();
					        partStream.reset();
								}
								catch(Exception e) {}

								try
								{
									if(fos != null)
									{
											fos.close();
									}
									if(bos != null)
									{
											bos.close();
									}
									if(dos != null)
									{
											dos.close();
									}
								}
								catch(Exception e) {}
							}
						}						
					}
				}
				// After the search the message's folder is closed without expunging; any exception
				// from this is ignored with the rest.
				thisObject.pop3Messages[messageNo].msg.getFolder().close(false);
			}
			catch(Exception e) {}
		}
	}

	private void SmtpSetPriority(int priority)
	{
		if(thisObject.smtpMessage != null)
		{
			try
			{
				// Maps the caller's scale to an X-Priority value: 1 gives 3, 2 and 3 give 2, 4 and
				// 5 give 1, and any other value, such as 0 or 9, gives 0. SmtpSaveToDisk writes
				// the first value of this header.
				switch(priority)
				{
				case 1:
					thisObject.smtpMessage.setHeader("X-Priority", "3");
					break;
				case 2:
				case 3:
					thisObject.smtpMessage.setHeader("X-Priority", "2");
					break;
				case 4:
				case 5:
					thisObject.smtpMessage.setHeader("X-Priority", "1");
					break;
				default:
					thisObject.smtpMessage.setHeader("X-Priority", "0");
					break;
				}

        thisObject.smtpMessage.saveChanges();
			}
			catch(Exception e) {}
		}
	}
	
	private void Pop3AbortRecieving()
	{
		// Only a live retrieve thread is interrupted: it reads on to the end of its retrieve, closes
		// the folder and marks nothing received.
		if(thisObject.lastPop3Thread!=null && thisObject.lastPop3Thread.mode==emailThread.POP3_RETRIEVE && thisObject.lastPop3Thread.isAlive())
		{
			thisObject.lastPop3Thread.interrupt();
			// Clearing both references makes a second abort find nothing to do.
			thisObject.lastPop3Thread = null;
			thisObject.pop3RetreivingMessage = null;
		}
	}

	private void SmtpAbortSending()
	{
		// Only a live send thread is stopped.
		if(thisObject.lastSmtpThread!=null && thisObject.lastSmtpThread.mode==emailThread.SMTP_SEND && thisObject.lastSmtpThread.isAlive())
		{
			// Thread.stop throws ThreadDeath in the worker, which unwinds it out of the send and
			// releases the monitors it holds, smtpLock among them.
			thisObject.lastSmtpThread.stop();
			synchronized(thisObject)
			{
				// nThreadsRunning is decremented here under thisObject's monitor and floored at
				// zero, so a count of 0 stays 0 rather than becoming -1.
				thisObject.nThreadsRunning=Math.max(0,thisObject.nThreadsRunning-1);
			}
			thisObject.lastSmtpThread = null;
		}
	}
}
