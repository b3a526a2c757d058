import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Hands the POP3 session the user name and password given to the connect actions.
 */
public class emailAuthenticator extends Authenticator
{
	private String user;
	private String password;

	public emailAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	/**
	 * JavaMail calls this whenever a login is needed; it returns the same pair every time.
	 */
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password);
	}
}
