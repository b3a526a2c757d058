/*
 * Checks outgoing mail built and sent through the numbered events HostTest issues, judged by what
 * the server received, by expressions that read the message under construction back, and by the
 * file a save writes. The threaded test runs the same events on a worker-backed object and polls
 * busy conditions before each check.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComposeTest extends HostTest
{
	@TempDir
	Path dir;

	@Test
	void sendsMail() throws Exception
	{
		connectSmtp();
		assertTrue(cnd(1));
		compose("bob@localhost", "Hello", "How are you?");
		assertEquals(0, num(68));
		act(26);
		assertTrue(cnd(3));
		assertEquals(num(66), num(68));
		MimeMessage[] received = greenMail.getReceivedMessagesForDomain("bob@localhost");
		assertEquals(1, received.length);
		assertEquals("Hello", received[0].getSubject());
		// Even a plain-text body arrives as multipart content, its text in the first part.
		assertEquals("How are you?", ((Multipart)received[0].getContent()).getBodyPart(0).getContent());
	}

	@Test
	void sendReachesCcAndBcc() throws Exception
	{
		connectSmtp();
		compose("bob@localhost", "To all", "text");
		act(21, "carol@localhost");
		act(23, "dave@localhost");
		act(26);
		// Each mailbox must hold exactly one copy, so BCC delivery is counted and a recipient sent
		// to twice would fail.
		for(String user : new String[]{"bob", "carol", "dave"})
		{
			assertEquals(1, inbox(user), user);
		}
	}

	@Test
	void messageBeingBuiltReadsBack()
	{
		assertEquals("", str(26));
		connectSmtp();
		act(20, 1, 0, "utf-8");
		act(15, "Alice <alice@localhost>");
		act(16, "Subject line");
		act(17, "Mailer 1");
		act(13, "X-Tag: hi");
		assertEquals(1, num(21));
		assertEquals("utf-8", str(22));
		assertEquals("X-Tag: hi", str(23, 0));
		assertEquals("", str(23, 1));
		assertEquals(1, num(24));
		assertEquals("Alice <alice@localhost>", str(25));
		assertEquals("Subject line", str(26));
		assertEquals("Mailer 1", str(27));
		act(20, 0, 0, "");
		assertEquals(0, num(21));
		// With an empty charset and the first parameter 0, the charset reads back as iso-8859-1.
		assertEquals("iso-8859-1", str(22));
	}

	@Test
	void savesComposedMessage() throws Exception
	{
		connectSmtp();
		compose("bob@localhost", "Saved", "Body text");
		act(21, "carol@localhost");
		act(17, "Mailer 1");
		act(13, "X-Tag: hi");
		act(25, 0);
		act(19, Files.writeString(dir.resolve("a.txt"), "attached").toString());
		Path file = dir.resolve("composed.eml");
		act(14, file.toString());
		String saved = Files.readString(file);
		// Each entry must appear in the saved file; header lines end in CRLF, and the last entry
		// must follow a blank line, where a part's body starts.
		for(String line : new String[]{"From: alice@localhost\r\n", "To: bob@localhost\r\n", "Cc: carol@localhost\r\n", "Subject: Saved\r\n", "X-Mailer: Mailer 1\r\n", "Body text", "\r\n\r\nYXR0YWNoZWQ="})
		{
			assertTrue(saved.contains(line), line);
		}
		// The Date value depends on the clock, so only its shape is checked: (?s) lets .* cross
		// line breaks, and the value must be a non-empty single line.
		assertTrue(saved.matches("(?s).*\r\nDate: [^\r\n]+\r\n.*"));
	}

	@Test
	void composingRules() throws Exception
	{
		connectSmtp();
		act(20, 1, 0, "");
		assertFalse(cnd(8));
		act(15, "alice@localhost");
		act(11, "bob@localhost,carol@localhost;dave@localhost");
		assertTrue(cnd(8));
		act(12, 1);
		// Removing index 1 drops carol, leaving bob and dave, so index 2 is then past the end and
		// removes nothing: two remain, with dave at index 1.
		act(12, 2);
		assertEquals(2, num(19));
		assertEquals("dave@localhost", str(20, 1));
		act(21, "bob@localhost,carol@localhost");
		act(22, 0);
		assertEquals("carol@localhost", str(29, 0));
		act(23, "bob@localhost,carol@localhost");
		act(24, 1);
		assertEquals(1, num(30));
		assertEquals("bob@localhost", str(31, 0));

		for(int type = 0; type < 3; type++)
		{
			// For To, CC and BCC in turn, a named address reads back split into the bare address
			// and the name, the name keeping the space before the bracket.
			act(new int[]{11, 21, 23}[type], "Bob <bob@localhost>");
			assertEquals("bob@localhost", str(32 + type, 0));
			assertEquals("Bob ", str(35 + type, 0));
		}

		act(13, "X-Time: 10:30");
		assertEquals("X-Time: 10:30", str(23, 0));
		act(25, 0);
		assertEquals("", str(23, 0));
		assertEquals(1, num(24));

		String[] expected = {"0", "3", "2", "2", "1", "1", "0"};
		for(int priority = 0; priority <= 6; priority++)
		{
			act(39, priority);
			// No expression reads the priority, so the header on the built message is checked
			// directly; priority 4, for example, gives 1.
			assertEquals(expected[priority], email.smtpMessage.getHeader("X-Priority")[0]);
		}

		assertTrue(cnd(9, "bob@localhost"));
		assertFalse(cnd(9, "bob@@localhost"));
	}

	@Test
	void threadedActionsFinishOnWorkers() throws Exception
	{
		// A threaded object replaces the one start() made, so each network action returns at once
		// and its worker must be waited on before checking.
		email = EventRunner.create(1);
		connectSmtp();
		waitWhile(12);
		assertTrue(cnd(1));
		compose("bob@localhost", "Threaded", "text");
		act(26);
		waitWhile(12);
		assertTrue(cnd(3));
		assertEquals(1, inbox("bob"));
		connectPop3("bob");
		waitWhile(11);
		assertEquals(1, num(0));
		assertFalse(cnd(10));
		act(40);
		act(41);
		assertTrue(cnd(1));
		assertTrue(cnd(3));
		assertFalse(cnd(10));

		// A retrieve aborted on its way leaves the mailbox readable
		compose("carol@localhost", "Big", "text");
		// Ten million bytes make the retrieve last long enough for the abort 200 ms later to land
		// while it runs.
		act(19, Files.write(dir.resolve("big.bin"), new byte[10000000]).toString());
		act(26);
		waitWhile(12);
		connectPop3("carol");
		waitWhile(11);
		act(3, 1);
		Thread.sleep(200);
		act(40);
		waitWhile(10);
		assertEquals(1, num(0));
		act(3, 1);
		waitWhile(11);
		assertTrue(cnd(2, 1));
	}

	/** Waits, ten seconds at most, for the worker that the busy condition watches to end. */
	void waitWhile(int busy) throws Exception
	{
		for(int i = 0; i < 1000 && cnd(busy); i++)
		{
			Thread.sleep(10);
		}
		assertFalse(cnd(busy));
	}
}
