/*
 * A MimeMessage bound to a mail Session, carrying an extra Multipart field.
 */
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class emailSmtpMessage extends MimeMessage
{

	Multipart localContent = null;
	
	public emailSmtpMessage(Session session) 
	{
		super(session);
	}

	

}
