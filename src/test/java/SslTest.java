import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Apart from the other tests: the SSL settings below hold for the whole JVM.
 */
class SslTest extends HostTest
{
	@TempDir
	static Path keys;

	@BeforeAll
	static void trustGreenMail() throws Exception
	{
		// GreenMail's SSL ports get a certificate for localhost alone; the default SSL factory
		// trusts any, so only the server identity check can refuse it.
		Path store = keys.resolve("localhost.p12");
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.toString(),
				"-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor();
		System.setProperty("greenmail.tls.keystore.file", store.toString());
		// The JDK reads this property only on its first default SSL factory, and it holds for the
		// whole JVM, so it is set once, before any test.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	ServerSetup[] servers()
	{
		// Plain servers run beside the SSL ones for the second half of sendsAndCountsOverSsl.
		return new ServerSetup[]{ServerSetupTest.SMTPS, ServerSetupTest.POP3S, ServerSetupTest.SMTP, ServerSetupTest.POP3};
	}

	@Test
	void sendsAndCountsOverSsl()
	{
		// 3465 and 3995 are GreenMail's SMTPS and POP3S test ports.
		act(42, "localhost", 2, "alice", "secret", 3465, 1);
		assertTrue(cnd(1));
		compose("bob@localhost", "Secure", "text");
		act(26);
		assertTrue(cnd(3));
		act(43, "localhost", "bob", "secret", 3995, 1);
		assertTrue(cnd(0));
		assertEquals(1, num(0));

		// Plain connects after the SSL ones reach the plain ports, with the SSL ones gone
		greenMail.getSmtps().stopService();
		greenMail.getPop3s().stopService();
		connectSmtp();
		assertTrue(cnd(1));
		connectPop3("bob");
		assertEquals(1, num(0));
	}

	@Test
	void refusesCertificateOfAnotherName()
	{
		act(42, "127.0.0.1", 2, "alice", "secret", 3465, 1);
		assertFalse(cnd(1));
		act(43, "127.0.0.1", "bob", "secret", 3995, 1);
		assertFalse(cnd(0));
	}
}
