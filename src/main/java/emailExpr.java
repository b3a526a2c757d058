/*
 * Answers numbered expression requests for an email object, returning each result as a CValue
 * built from state held by the owning CRunemail. get reads any parameters from the host in order,
 * then passes them to one private reader. POP3 readers take one of two paths: some open the INBOX
 * of the connected pop3Store read-only, read from the server and close it again on each call;
 * others read the cached pop3Messages array, filled elsewhere, and use only entries whose received
 * flag is set. SMTP readers inspect the message being composed in smtpMessage, along with bMime,
 * charSet and the custom header name list. Most failures are caught, and a reader then returns 0
 * or an empty string.
 */
import Expressions.CValue;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMultipart;

public class emailExpr {
	/**
	 * Expression identifiers that get switches on. Numbers with no constant here, such as 3 or 15
	 * to 17, fall through to the default case and yield 0.
	 */
	static final int EXP_POP3_GETNMAILS = 0;
	static final int EXP_POP3_GETTOTALSIZE = 1;
	static final int EXP_POP3_GETMESSAGESIZE = 2;
	static final int EXP_POP3_GETTIMEOUT = 4;
	static final int EXP_POP3_GETMESSAGETEXT = 5;
	static final int EXP_POP3_GETMESSAGEHEADER = 6;
	static final int EXP_POP3_GETNATTACHMENTS = 7;
	static final int EXP_POP3_GETMESSAGERAWBODY = 8;
	static final int EXP_POP3_GETSUBJECT = 9;
	static final int EXP_POP3_GETFROM = 10;
	static final int EXP_POP3_GETDATE = 11;
	static final int EXP_POP3_GETTO = 12;
	static final int EXP_POP3_GETCC = 13;
	static final int EXP_POP3_GETREPLYTO = 14;
	static final int EXP_SMTP_GETTIMEOUT = 18;
	static final int EXP_SMTP_NOFRECIPIANTS_TO = 19;
	static final int EXP_SMTP_GET_RECIPIANT_TO = 20;
	static final int EXP_SMTP_GET_MIME = 21;
	static final int EXP_SMTP_GET_CHARSET = 22;
	static final int EXP_SMTP_GET_CUSTOM_HEADER = 23;
	static final int EXP_SMTP_NOFCUSTOM_HEADERS = 24;
	static final int EXP_SMTP_GETFROM = 25;
	static final int EXP_SMTP_GETSUBJECT = 26;
	static final int EXP_SMTP_GETXMAILER = 27;
	static final int EXP_SMTP_NOFRECIPIANTS_CC = 28;
	static final int EXP_SMTP_GET_RECIPIANT_CC = 29;
	static final int EXP_SMTP_NOFRECIPIANTS_BCC = 30;
	static final int EXP_SMTP_GET_RECIPIANT_BCC = 31;
	static final int EXP_SMTP_GET_RECIPIANT_ADDRESS_TO = 32;
	static final int EXP_SMTP_GET_RECIPIANT_ADDERSS_CC = 33;
	static final int EXP_SMTP_GET_RECIPIANT_ADDERSS_BCC = 34;
	static final int EXP_SMTP_GET_RECIPIANT_FRIENDLY_TO = 35;
	static final int EXP_SMTP_GET_RECIPIANT_FRIENDLY_CC = 36;
	static final int EXP_SMTP_GET_RECIPIANT_FRIENDLY_BCC = 37;
	// Additional
	static final int EXP_POP3_GET_HEADER = 38;
	static final int EXP_POP3_GETSUBJECT_SVR = 39;
	static final int EXP_POP3_GETFROM_SVR = 40;
	static final int EXP_POP3_GETDATE_SVR = 41;
	static final int EXP_POP3_GETTO_SVR = 42;
	static final int EXP_POP3_GETCC_SVR = 43;
	static final int EXP_POP3_GETREPLYTO_SVR = 44;
	static final int EXP_POP3_GET_HEADER_SVR = 45;
	static final int EXP_POP3_GETATTCHNAME = 46;
	static final int EXP_POP3_GETPLAIN = 47;
	static final int EXP_POP3_GETHTML = 48;

	/**
	 * Transfer statistics: total and done sizes for the POP3 message being retrieved and for the
	 * SMTP message being sent.
	 */
	static final int EXP_POP3_TOTALRECSIZE = 65;
	static final int EXP_SMTP_TOTALSNDSIZE = 66;
	static final int EXP_POP3_BYTESRECIEVED = 67;
	static final int EXP_SMTP_BYTESSENT = 68;
	
	/**
	 * Owner whose fields every reader consults; this class keeps no state of its own.
	 */
	CRunemail thisObject;
	public emailExpr(CRunemail object){
		thisObject = object;
	}
	
	/**
	 * Parameters are taken from thisObject.ho.getExpParam() in call order, and Java evaluates
	 * arguments left to right. For cases with several parameters, the order of the getExpParam
	 * calls must therefore match the order the host supplies them.
	 */
	public CValue get(int num) {
		switch(num){

		case EXP_POP3_GETNMAILS:
			return Pop3GetNMails();
		case EXP_POP3_GETTOTALSIZE:
			return Pop3GetTotalSize();
		case EXP_POP3_GETMESSAGESIZE:
			// The host's message number is one based; Pop3GetMessageSize converts it itself.
			return Pop3GetMessageSize(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETTIMEOUT:
			return new CValue(thisObject.pop3TimeOut);
		case EXP_POP3_GETMESSAGETEXT: // This function returns message text or body.
			// An empty type matches any content type, because every string starts with "".
			return Pop3GetMessageText(thisObject.ho.getExpParam().getInt(), "");
		case EXP_POP3_GETMESSAGEHEADER:
			return Pop3GetMessageHeader(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETNATTACHMENTS:
			return Pop3GetNAttachments(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETMESSAGERAWBODY:
			return Pop3GetRawMessageBody(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETSUBJECT:
			return Pop3GetMessageSubject(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETFROM:
			return Pop3GetMessageFrom(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETDATE:
			return Pop3GetMessageDate(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETTO:
			return Pop3GetMessageTo(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETCC:
			return Pop3GetMessageCC(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETREPLYTO:
			return Pop3GetMessageReplyTo(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GETTIMEOUT:
			return new CValue(thisObject.smtpTimeOut);
		case EXP_SMTP_NOFRECIPIANTS_TO:
			return SmtpGetNRecipiantsTO();
		case EXP_SMTP_GET_RECIPIANT_TO:
			return SmtpGetRecipiantTO(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_MIME:
			return SmtpGetMime();
		case EXP_SMTP_GET_CHARSET:
			return SmtpGetCharset();
		case EXP_SMTP_GET_CUSTOM_HEADER:
			return SmtpGetCustomHeader(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_NOFCUSTOM_HEADERS:
			return SmtpGetNCustomHeaders();
		case EXP_SMTP_GETFROM:
			return SmtpGetFrom();
		case EXP_SMTP_GETSUBJECT:
			return SmtpGetSubject();
		case EXP_SMTP_GETXMAILER:
			return SmtpGetXMailer();
		case EXP_SMTP_NOFRECIPIANTS_CC:
			return SmtpGetNRecipiantsCC();
		case EXP_SMTP_GET_RECIPIANT_CC:
			return SmtpGetRecipiantCC(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_NOFRECIPIANTS_BCC:
			return SmtpGetNRecipiantsBCC();
		case EXP_SMTP_GET_RECIPIANT_BCC:
			return SmtpGetRecipiantBCC(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_RECIPIANT_ADDRESS_TO:
			return SmtpGetRecipiantAddressTO(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_RECIPIANT_ADDERSS_CC:
			return SmtpGetRecipiantAddressCC(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_RECIPIANT_ADDERSS_BCC:
			return SmtpGetRecipiantAddressBCC(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_RECIPIANT_FRIENDLY_TO:
			return SmtpGetRecipiantFriendlyTO(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_RECIPIANT_FRIENDLY_CC:
			return SmtpGetRecipiantFriendlyCC(thisObject.ho.getExpParam().getInt());
		case EXP_SMTP_GET_RECIPIANT_FRIENDLY_BCC:
			return SmtpGetRecipiantFriendlyBCC(thisObject.ho.getExpParam().getInt());
		// Additional
		case EXP_POP3_GET_HEADER:
			// Reads a message number, then a header name, then a zero based index among that
			// header's values.
			return Pop3GetHeader(thisObject.ho.getExpParam().getInt(), thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETSUBJECT_SVR:
			return Pop3GetMessageSubjectServer(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETFROM_SVR:
			return Pop3GetMessageFromServer(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETDATE_SVR:
			return Pop3GetMessageDateServer(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETTO_SVR:
			return Pop3GetMessageToServer(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETCC_SVR:
			return Pop3GetMessageCCServer(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETREPLYTO_SVR:
			return Pop3GetMessageReplyToServer(thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GET_HEADER_SVR:
			return Pop3GetHeaderServer(thisObject.ho.getExpParam().getInt(), thisObject.ho.getExpParam().getString(), thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETATTCHNAME:
			// Reads the message number first, then the attachment number, and both are one based.
			return Pop3GetAttachmentName(thisObject.ho.getExpParam().getInt(), thisObject.ho.getExpParam().getInt());
		case EXP_POP3_GETPLAIN:
			// The type is matched with startsWith, so a part typed "text/plain; charset=UTF-8"
			// still matches.
			return Pop3GetMessageText(thisObject.ho.getExpParam().getInt(), "text/plain");
		case EXP_POP3_GETHTML:
			return Pop3GetMessageText(thisObject.ho.getExpParam().getInt(), "text/html");

		case EXP_POP3_TOTALRECSIZE:
			return Pop3GetTotalRecSize();
		case EXP_SMTP_TOTALSNDSIZE:
			return SmtpGetTotalSndSize();
		case EXP_POP3_BYTESRECIEVED:
			return Pop3GetBytesRecieved();
		case EXP_SMTP_BYTESSENT:
			return SmtpGetBytesSent();

		// Unknown identifiers give 0 rather than an error.
		default:
			return new CValue(0);
		}
	}

	/**
	 * Asks the server each time rather than the cache. If there is no connected store, or a
	 * MessagingException is logged through saveDebug, the result is 0.
	 */
	private CValue Pop3GetNMails()	{
		if (thisObject.pop3Store != null && thisObject.pop3Store.isConnected())
		try {
			Folder folder = thisObject.pop3Store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			int c = folder.getMessageCount();
			// false tells JavaMail not to expunge deleted messages while closing.
			folder.close(false);
			return new CValue(c);
		}
		catch (MessagingException e){
			thisObject.saveDebug(e.getMessage());
		}
		return new CValue(0);
	}
	/**
	 * Adds getSize over every INBOX message. For example, sizes 100, 250 and 50 give 400.
	 */
	private CValue Pop3GetTotalSize()	{
		if (thisObject.pop3Store != null && thisObject.pop3Store.isConnected())
		try {
			Folder folder = thisObject.pop3Store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			int size = 0;
			for (int i = 0; i < folder.getMessageCount(); ++i)
				size += folder.getMessage(i + 1).getSize();
			folder.close(false);
			return new CValue(size);
		}
		catch (MessagingException e){
			thisObject.saveDebug(e.getMessage());
		}
		return new CValue(0);	}
	/**
	 * messageNo is one based. Anything outside 1 to the message count gives 0, but the folder is
	 * still closed.
	 */
	private CValue Pop3GetMessageSize(int messageNo)	{

		// Converting to zero based makes the range test read like an array bound; the +1 below
		// restores the folder's numbering, so 1 becomes 0 and then getMessage(1).
		--messageNo;
		if (thisObject.pop3Store != null && thisObject.pop3Store.isConnected())
		try {
			Folder folder = thisObject.pop3Store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			int size = 0;
			if(messageNo >= 0 && messageNo < folder.getMessageCount())
				size = folder.getMessage(messageNo + 1).getSize();
			folder.close(false);
			return new CValue(size);
		}
		catch (MessagingException e){
			thisObject.saveDebug(e.getMessage());
		}
		return new CValue(0);
	}
	/**
	 * Message numbers are one based, so 1 reads pop3Messages[0]. The method returns "" for 0, for
	 * numbers past the array, for an empty slot, for a message not yet received, for content
	 * that is neither multipart nor String, or when no text has a content type starting with
	 * type ("" takes any).
	 */
	private CValue Pop3GetMessageText(int messageNo, String type)	{
		// Each test in the chain below guards the next. A null array, a bad index, an empty slot
		// or a message still being received all fall through to "".
		--messageNo;
		if(thisObject.pop3Messages!= null)
		if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if(thisObject.pop3Messages[messageNo] != null)
		if(thisObject.pop3Messages[messageNo].received)	{
			emailPop3Message msg = thisObject.pop3Messages[messageNo];
			try	{
				// Only the top-level parts are searched, and nested multiparts are not descended
				// into.
				if(msg.content != null && (msg.content instanceof Multipart || msg.content instanceof MimeMultipart)){
					// We have content of type multipart
					for(int i = 0; i < ((Multipart)msg.content).getCount(); ++i){
						BodyPart thisPart = ((Multipart)msg.content).getBodyPart(i);
						// First part of the type that is not an attachment
						if((thisPart.getDisposition() == null || !thisPart.getDisposition().equalsIgnoreCase(Part.ATTACHMENT)) && thisPart.getContentType().startsWith(type)){
							// Only the first such part is used. If its content is not a String,
							// for example a nested multipart, the cast throws and "" is returned;
							// later parts are not tried.
							return new CValue((String) thisPart.getContent());
						}
					}
				}
				else if(msg.content instanceof String && msg.contentType.startsWith(type)){ // We have content of type string
					return new CValue((String) msg.content);
				}
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Builds one text block with a "Name: value" line per header, each ended by CRLF. The
	 * message's own headers come first, from allHeaders, followed by the headers of each direct
	 * body part in order. A Subject of hi, for example, adds "Subject: hi\r\n".
	 */
	private CValue Pop3GetMessageHeader(int messageNo)	{
		--messageNo;
		if(thisObject.pop3Messages!= null)
		if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if(thisObject.pop3Messages[messageNo] != null)
		if(thisObject.pop3Messages[messageNo].received)	{
			emailPop3Message msg = thisObject.pop3Messages[messageNo];
			try	{
				String headers = "";
				// Collections.enumeration wraps the allHeaders collection so it can be walked like
				// the part headers below.
				for(Enumeration em = Collections.enumeration(msg.allHeaders); em.hasMoreElements();){
					Header header = (Header)em.nextElement();	
					headers += header.getName() + ": " + header.getValue() + "\r\n";
				}                    		
				
				// Part headers are appended only for multipart content, and only one level deep.
				if(msg.content != null && (msg.content instanceof Multipart || msg.content instanceof MimeMultipart)){
					// We have content of type multipart
					for(int i = 0; i < ((Multipart)msg.content).getCount(); ++i){
						BodyPart thisPart = ((Multipart)msg.content).getBodyPart(i);
						for(Enumeration ep = thisPart.getAllHeaders(); ep.hasMoreElements();){
							Header header = (Header)ep.nextElement();
							headers += header.getName() + ": " + header.getValue() + "\r\n";
						}
					}
				}
				
				return new CValue(headers);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Counts the direct parts whose disposition is attachment, ignoring case. Inline parts and
	 * parts with no disposition are not counted, and single-part content gives 0.
	 */
	private CValue Pop3GetNAttachments(int messageNo)	{
		--messageNo;
		if (thisObject.pop3Messages != null)
		if (messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if (thisObject.pop3Messages[messageNo] != null)
		if (thisObject.pop3Messages[messageNo].received)	{
			try	{
				if (thisObject.pop3Messages[messageNo].content instanceof Multipart || thisObject.pop3Messages[messageNo].content instanceof MimeMultipart)	{
					Multipart multiPart = (Multipart) thisObject.pop3Messages[messageNo].content;
					int attachmentC = 0;
					for(int i = 0 ; i < multiPart.getCount() ; ++i)	{
						Part part = multiPart.getBodyPart(i);
						// Represents an attachment
						if(part.getDisposition() != null && part.getDisposition().equalsIgnoreCase(Part.ATTACHMENT))
							++attachmentC;
					}
					return new CValue(attachmentC);
				}
			}
			catch(Exception e){}
		}
		return new CValue(0);
	}
	/**
	 * Returns the stored raw stream as text, reading it to its end one byte at a time.
	 */
	private CValue Pop3GetRawMessageBody(int messageNo)	{
		--messageNo;
		if(thisObject.pop3Messages!= null)
		if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if(thisObject.pop3Messages[messageNo] != null)
		if(thisObject.pop3Messages[messageNo].received)	{
			emailPop3Message msg = thisObject.pop3Messages[messageNo];
			try{
				String r = "";
				InputStream msgStream = msg.inputStream;
				for (int b = msgStream.read(); b != -1; b = msgStream.read()){
					// read yields 0 to 255, so each byte becomes the char with that same code.
					r += (char) b;
				}
				// Rewinds the stream so a later call can read it again. If reset throws, the catch
				// discards the text read so far and "" is returned.
				msgStream.reset();
				return new CValue(r);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Reads the subject from the cached JavaMail message rather than from the server.
	 */
	private CValue Pop3GetMessageSubject(int messageNo)	{
		--messageNo;
		if(thisObject.pop3Messages!= null)
		if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if(thisObject.pop3Messages[messageNo] != null)
		if(thisObject.pop3Messages[messageNo].received)	{
			Message msg = thisObject.pop3Messages[messageNo].msg;
			try	{
				return new CValue(msg.getSubject());
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Only the first From address is returned. A message without From makes getFrom return null,
	 * and the resulting exception gives "".
	 */
	private CValue Pop3GetMessageFrom(int messageNo)	{
		--messageNo;
		if(thisObject.pop3Messages!= null)
		if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if(thisObject.pop3Messages[messageNo] != null)
		if(thisObject.pop3Messages[messageNo].received)	{
			Message msg = thisObject.pop3Messages[messageNo].msg;
			try	{
				return new CValue( msg.getFrom()[0].toString() );
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * The sent date is formatted by the owner's FormDateHeader.
	 */
	private CValue Pop3GetMessageDate(int messageNo)	{
		--messageNo;
		if(thisObject.pop3Messages!= null)
		if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
		if(thisObject.pop3Messages[messageNo] != null)
		if(thisObject.pop3Messages[messageNo].received)	{
			Message msg = thisObject.pop3Messages[messageNo].msg;
			try	{
				return new CValue( thisObject.FormDateHeader(msg.getSentDate()));
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue Pop3GetMessageTo(int messageNo)	{
			--messageNo;
			if(thisObject.pop3Messages!= null)
			if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
			if(thisObject.pop3Messages[messageNo] != null)
			if(thisObject.pop3Messages[messageNo].received)	{
				Message msg = thisObject.pop3Messages[messageNo].msg;
				try	{
					Address[] addresses = msg.getRecipients(Message.RecipientType.TO);
					String to = "";
					for(int i = 0; i < addresses.length; ++i){
						to += addresses[i].toString();
						if(i < addresses.length - 1)
							to += ", ";
					}
					return new CValue( to );
				}
				catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Same joining as the TO reader, applied to CC recipients.
	 */
	private CValue Pop3GetMessageCC(int messageNo)	{
			--messageNo;
			if(thisObject.pop3Messages!= null)
			if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
			if(thisObject.pop3Messages[messageNo] != null)
			if(thisObject.pop3Messages[messageNo].received)	{
				Message msg = thisObject.pop3Messages[messageNo].msg;
				try	{
					Address[] addresses = msg.getRecipients(Message.RecipientType.CC);
					String cc = "";
					for(int i = 0; i < addresses.length; ++i){
						cc += addresses[i].toString();
						if(i < addresses.length - 1)
							cc += ", ";
					}
					return new CValue( cc );
				}
				catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Same joining, applied to the Reply-To addresses.
	 */
	private CValue Pop3GetMessageReplyTo(int messageNo)	{
			--messageNo;
			if(thisObject.pop3Messages!= null)
			if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
			if(thisObject.pop3Messages[messageNo] != null)
			if(thisObject.pop3Messages[messageNo].received)	{
				Message msg = thisObject.pop3Messages[messageNo].msg;
				try	{
					Address[] addresses = msg.getReplyTo();
					String replyTo = "";
					for(int i = 0; i < addresses.length; ++i){
						replyTo += addresses[i].toString();
						if(i < addresses.length - 1)
							replyTo += ", ";
					}
					return new CValue( replyTo );
				}
				catch(Exception e){}
		}
		return new CValue("");
	}
	
	/**
	 * With no TO recipients getRecipients returns null, and the exception that follows gives 0.
	 */
	private CValue SmtpGetNRecipiantsTO()	{
		if(thisObject.smtpMessage != null)
		try{
			return new CValue(thisObject.smtpMessage.getRecipients(Message.RecipientType.TO).length);
		}
		catch(Exception e){}
		return new CValue(0);
	}
	/**
	 * Unlike POP3 message numbers, index is zero based. An index outside the recipient list throws
	 * and gives "".
	 */
	private CValue SmtpGetRecipiantTO(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				return new CValue( thisObject.smtpMessage.getRecipients(Message.RecipientType.TO)[index].toString());
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * 1 or 0 from bMime, but only while a message is being composed; otherwise 0.
	 */
	private CValue SmtpGetMime()	{
		if(thisObject.smtpMessage != null)
			return new CValue(thisObject.bMime ? 1 : 0);
		return new CValue(0);
	}
	private CValue SmtpGetCharset()	{
		if(thisObject.smtpMessage != null)
			return new CValue(thisObject.charSet);
		return new CValue("");
	}
	/**
	 * index is zero based into the custom header names, as for the remove action. The header
	 * comes back as a line, "X-Tag: hi".
	 */
	private CValue SmtpGetCustomHeader(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				// get throws for an index outside the list. For a name whose header no longer
				// exists, getHeader returns null and the exception gives "".
				String name = thisObject.smtpMessageCustomHeaders.get(index);
				return new CValue(name + ": " + thisObject.smtpMessage.getHeader(name)[0]);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * A removed header's name stays in the list, so it is still counted.
	 */
	private CValue SmtpGetNCustomHeaders()	{
		if(thisObject.smtpMessage != null)
			return new CValue(thisObject.smtpMessageCustomHeaders.size());
		return new CValue(0);
	}
	private CValue SmtpGetFrom()	{
		if(thisObject.smtpMessage != null){
			try{
				return new CValue(thisObject.smtpMessage.getFrom()[0].toString());
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetSubject()	{
		if(thisObject.smtpMessage != null){
			try{
				return new CValue(thisObject.smtpMessage.getSubject());
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Returns the first value of the X-mailer header, or "" when it is absent.
	 */
	private CValue SmtpGetXMailer()	{
		if(thisObject.smtpMessage != null){
			try{
				return new CValue(thisObject.smtpMessage.getHeader("X-mailer")[0]);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetNRecipiantsCC()	{
		if(thisObject.smtpMessage != null)
		try{
			return new CValue(thisObject.smtpMessage.getRecipients(Message.RecipientType.CC).length);
		}
		catch(Exception e){}
		return new CValue(0);
	}
	private CValue SmtpGetRecipiantCC(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				return new CValue( thisObject.smtpMessage.getRecipients(Message.RecipientType.CC)[index].toString());
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetNRecipiantsBCC()	{
		if(thisObject.smtpMessage != null)
		try{
			return new CValue(thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC).length);
		}
		catch(Exception e){}
		return new CValue(0);
	}
	private CValue SmtpGetRecipiantBCC(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				return new CValue( thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC)[index].toString());
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetRecipiantAddressTO(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				String ads = thisObject.smtpMessage.getRecipients(Message.RecipientType.TO)[index].toString();
				if(ads.indexOf("<") >= 0){
					// There is a friendly name
					int endI = ads.indexOf(">");
					if(endI == -1)
						endI = ads.length();
					ads = ads.substring(ads.indexOf("<") + 1, endI);
				}
				return new CValue( ads);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Same extraction as the TO reader, applied to the CC list.
	 */
	private CValue SmtpGetRecipiantAddressCC(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				String ads = thisObject.smtpMessage.getRecipients(Message.RecipientType.CC)[index].toString();
				if(ads.indexOf("<") >= 0){
					// There is a friendly name
					int endI = ads.indexOf(">");
					if(endI == -1)
						endI = ads.length();
					ads = ads.substring(ads.indexOf("<") + 1, endI);
				}
				return new CValue( ads);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	/**
	 * Same extraction, applied to the BCC list.
	 */
	private CValue SmtpGetRecipiantAddressBCC(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				String ads = thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC)[index].toString();
				if(ads.indexOf("<") >= 0){
					// There is a friendly name
					int endI = ads.indexOf(">");
					if(endI == -1)
						endI = ads.length();
					ads = ads.substring(ads.indexOf("<") + 1, endI);
				}
				return new CValue( ads);
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetRecipiantFriendlyTO(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				String ads = thisObject.smtpMessage.getRecipients(Message.RecipientType.TO)[index].toString();
				if(ads.indexOf("<") >= 0)
					ads = ads.substring(0,ads.indexOf("<"));
				return new CValue( ads );
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetRecipiantFriendlyCC(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				String ads = thisObject.smtpMessage.getRecipients(Message.RecipientType.CC)[index].toString();
				if(ads.indexOf("<") >= 0)
					ads = ads.substring(0,ads.indexOf("<"));
				return new CValue( ads );
			}
			catch(Exception e){}
		}
		return new CValue("");
	}
	private CValue SmtpGetRecipiantFriendlyBCC(int index)	{
		if(thisObject.smtpMessage != null){
			try{
				String ads = thisObject.smtpMessage.getRecipients(Message.RecipientType.BCC)[index].toString();
				if(ads.indexOf("<") >= 0)
					ads = ads.substring(0,ads.indexOf("<"));
				return new CValue( ads );
			}
			catch(Exception e){}
		}
		return new CValue("");
	}

	// Additional
	private CValue Pop3GetHeader(int messageNo, String header, int line)	{
		--messageNo;
		if(thisObject.pop3Messages!= null)
			if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
				if(thisObject.pop3Messages[messageNo] != null)
					if(thisObject.pop3Messages[messageNo].received)	{
						Message msg = thisObject.pop3Messages[messageNo].msg;
						try	{
							return new CValue( msg.getHeader(header)[line]);
						}
						catch(Exception e){}
					}
		return new CValue("");
	}
	/**
	 * Reads the subject from the server instead of the cache, so this works before any message is
	 * retrieved, at the cost of opening the folder each call.
	 */
	private CValue Pop3GetMessageSubjectServer(int messageNo){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					// The subject is fetched while the folder is still open; the folder is then
					// closed before returning.
					String subject = folder.getMessage(messageNo).getSubject();
					folder.close(false);
					return new CValue( subject );
				}
				else
					folder.close(false);
			}
			catch (MessagingException e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");
	}
	private CValue Pop3GetMessageFromServer(int messageNo){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					// A message with no From gives "", as do missing fields and headers below.
					Address[] from = folder.getMessage(messageNo).getFrom();
					folder.close(false);
					return new CValue( from != null && from.length > 0 ? from[0].toString() : "" );
				}
				else
					folder.close(false);
			}
			catch (Exception e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");
	}
	/**
	 * A message with no sent date gives "" instead of calling FormDateHeader.
	 */
	private CValue Pop3GetMessageDateServer(int messageNo){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					Date sent = folder.getMessage(messageNo).getSentDate();
					folder.close(false);
					return new CValue(sent != null ? thisObject.FormDateHeader(sent) : "");
				}
				else
					folder.close(false);
			}
			catch (Exception e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");
	
}
	/**
	 * Same joining as the cached TO reader, but a null address array simply leaves the result
	 * empty.
	 */
	private CValue Pop3GetMessageToServer(int messageNo){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					Address[] addresses = folder.getMessage(messageNo).getRecipients(Message.RecipientType.TO);
					String to = "";
					for(int i = 0; addresses != null && i < addresses.length; ++i){
						to += addresses[i].toString();
						if(i < addresses.length - 1)
							to += ", ";
					}
					folder.close(false);
					return new CValue(to);
				}
				else
					folder.close(false);
			}
			catch (Exception e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");
	
		}
	/**
	 * Server-side CC list, joined with ", ", with a null array giving "".
	 */
	private CValue Pop3GetMessageCCServer(int messageNo){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					Address[] addresses = folder.getMessage(messageNo).getRecipients(Message.RecipientType.CC);
					String cc = "";
					for(int i = 0; addresses != null && i < addresses.length; ++i){
						cc += addresses[i].toString();
						if(i < addresses.length - 1)
							cc += ", ";
					}
					folder.close(false);
					return new CValue(cc);
				}
				else
					folder.close(false);
			}
			catch (Exception e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");
	
	}
	/**
	 * Server-side Reply-To list, joined with ", ".
	 */
	private CValue Pop3GetMessageReplyToServer(int messageNo){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					Address[] addresses = folder.getMessage(messageNo).getReplyTo();
					String replyTo = "";
					for(int i = 0; addresses != null && i < addresses.length; ++i){
						replyTo += addresses[i].toString();
						if(i < addresses.length - 1)
							replyTo += ", ";
					}
					folder.close(false);
					return new CValue(replyTo);
				}
				else
					folder.close(false);
			}
			catch (Exception e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");
	
	}
	/**
	 * A missing header or a line outside its values gives "", checked explicitly rather than
	 * through an exception.
	 */
	private CValue Pop3GetHeaderServer(int messageNo, String header, int line){
		if(thisObject.pop3Store != null && thisObject.pop3Store.isConnected()){
			try {
				Folder folder = thisObject.pop3Store.getFolder("INBOX");
				folder.open(Folder.READ_ONLY);
				
				// message numbers are one based, as are those of getMessage.
				if(messageNo >= 1 && messageNo <= folder.getMessageCount()){
					String[] head = folder.getMessage(messageNo).getHeader(header);
					folder.close(false);
					return new CValue(head != null && line >= 0 && line < head.length ? head[line] : "");
				}
				else
					folder.close(false);
			}
			catch (Exception e){
				thisObject.saveDebug(e.getMessage());
			}
		}
		return new CValue("");

}
	/**
	 * attachmentNo is one based and counts only attachment parts. For example, parts [text,
	 * attachment a.pdf, inline, attachment b.png] with attachmentNo 2 give b.png's file name.
	 */
	private CValue Pop3GetAttachmentName(int messageNo, int attachmentNo)	{
		--messageNo;
		if(thisObject.pop3Messages != null)
			if(messageNo >= 0 && messageNo < thisObject.pop3Messages.length)
				if(thisObject.pop3Messages[messageNo] != null)
					if(thisObject.pop3Messages[messageNo].received)	{
						emailPop3Message msg = thisObject.pop3Messages[messageNo];
						try	{
							if(msg.content != null && (msg.content instanceof Multipart || msg.content instanceof MimeMultipart)){
								Multipart multiPart = (Multipart) msg.content;
								int attachmentC = 0;
								for(int i = 0 ; i < multiPart.getCount() ; ++i)	{
									Part part = multiPart.getBodyPart(i);
									// Represents an attachment
									if(part.getDisposition() != null && part.getDisposition().equalsIgnoreCase(Part.ATTACHMENT))
										if(++attachmentC == attachmentNo)
											return new CValue(part.getFileName());
								}
							}
						}
						catch(Exception e){}
					}
		return new CValue("");
	}
	/**
	 * Size of the message being retrieved, taken from its size field whether or not reception has
	 * finished.
	 */
	private CValue Pop3GetTotalRecSize()			
	{
		if(thisObject.pop3RetreivingMessage != null)
			try { return new CValue(thisObject.pop3RetreivingMessage.size); } catch (Exception e){}
		return new CValue(0);
	}
	/**
	 * Size the composed SMTP message reports through getSize.
	 */
	private CValue SmtpGetTotalSndSize()				
	{
		if(thisObject.smtpMessage != null)
			try { return new CValue(thisObject.smtpMessage.getSize()); } catch (Exception e){}
		return new CValue(0);
	}
	/**
	 * There is no partial progress here: the result is 0 until received is set, then the full
	 * size.
	 */
	private CValue Pop3GetBytesRecieved()			
	{
		if(thisObject.pop3RetreivingMessage != null)
		{
			if(!thisObject.pop3RetreivingMessage.received)
				return new CValue(0);
			try { return new CValue(thisObject.pop3RetreivingMessage.size); } catch (Exception e){}
		}
		return new CValue(0);
	}
	/**
	 * Stays 0 until bLastMessageSent is set, then reports the whole message size.
	 */
	private CValue SmtpGetBytesSent()				
	{
		if(thisObject.smtpMessage != null)
		{
			if(!thisObject.bLastMessageSent)
				return new CValue(0);
			try { return new CValue(thisObject.smtpMessage.getSize()); } catch (Exception e){}
			
		}
		return new CValue(0);
	}
}
