import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Drives CRunemail as the runtime does, by numbered events and their parameters, against a
 * GreenMail server on loopback with the users alice, bob, carol and dave (password "secret").
 */
abstract class HostTest
{
	GreenMail greenMail;
	CRunemail email;

	ServerSetup[] servers()
	{
		// ServerSetupTest puts SMTP on 3025 and POP3 on 3110, the ports connectSmtp and
		// connectPop3 use.
		return ServerSetupTest.SMTP_POP3;
	}

	@BeforeEach
	void start()
	{
		greenMail = new GreenMail(servers());
		greenMail.start();
		for(String user : new String[]{"alice", "bob", "carol", "dave"})
		{
			// Logins use the bare user name; the mailbox address is user@localhost.
			greenMail.setUser(user + "@localhost", user, "secret");
		}
		email = EventRunner.create(0);
	}

	@AfterEach
	void stop()
	{
		email.destroyRunObject(false);
		greenMail.stop();
	}

	static String[] strings(Object[] params)
	{
		String[] s = new String[params.length];
		for(int i = 0; i < params.length; i++)
		{
			// Numbers become text here; the CActExtension stub parses them back when they are
			// read.
			s[i] = String.valueOf(params[i]);
		}
		return s;
	}

	void act(int num, Object... params)
	{
		email.action(num, new CActExtension(strings(params)));
	}

	boolean cnd(int num, Object... params)
	{
		return email.condition(num, new CCndExtension(strings(params)));
	}

	CValue exp(int num, Object... params)
	{
		for(Object p : params)
		{
			// Parameters queue up in order for getExpParam; an Integer becomes a numeric CValue,
			// anything else is cast to String.
			email.ho.expParams.add(p instanceof Integer ? new CValue((Integer)p) : new CValue((String)p));
		}
		return email.expression(num);
	}

	String str(int num, Object... params)
	{
		return exp(num, params).getString();
	}

	int num(int num, Object... params)
	{
		return exp(num, params).getInt();
	}

	/** Creates a plain-text message from alice with the given To, subject and body. */
	void compose(String to, String subject, String body)
	{
		act(20, 1, 0, "");
		act(15, "alice@localhost");
		act(11, to);
		act(16, subject);
		act(27, body);
	}

	/** The messages in the user's mailbox on the server. */
	int inbox(String user) throws Exception
	{
		return greenMail.getManagers().getImapHostManager().getInbox(greenMail.getUserManager().getUser(user)).getMessageCount();
	}

	/** Carries out the events with JavaMail's protocol trace written into trace. */
	void traced(ByteArrayOutputStream trace, Runnable events)
	{
		PrintStream out = System.out;
		// JavaMail writes its trace to System.out when mail.debug is set, so both are swapped
		// before the events run and restored even if one throws.
		System.setProperty("mail.debug", "true");
		System.setOut(new PrintStream(trace, true));
		try
		{
			events.run();
		}
		finally
		{
			System.setOut(out);
			System.clearProperty("mail.debug");
		}
	}

	void connectSmtp()
	{
		act(8, "localhost", 2, "alice", "secret", 3025, "");
	}

	void connectPop3(String user)
	{
		act(0, "localhost", user, "secret", 3110);
	}
}
