import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Apart from the other tests: an SSL connect leaves its socket factory keys in the JVM's
 * properties for every later session.
 */
class SslTest extends HostTest
{
	@BeforeAll
	static void trustGreenMail()
	{
		// GreenMail's SSL ports use its own certificate: the default SSL factory trusts any.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	ServerSetup[] servers()
	{
		return ServerSetupTest.SMTPS_POP3S;
	}

	@Test
	void sendsAndCountsOverSsl()
	{
		act(42, "localhost", 2, "alice", "secret", 3465, 1);
		assertTrue(cnd(1));
		compose("bob@localhost", "Secure", "text");
		act(26);
		assertTrue(cnd(3));
		act(43, "localhost", "bob", "secret", 3995, 1);
		assertTrue(cnd(0));
		assertEquals(1, num(0));
	}
}
