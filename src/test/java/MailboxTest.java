/*
 * Checks the POP3 side: messages reach bob's mailbox either through the SMTP events or built with
 * JavaMail and delivered straight to the server's user, then are read by message number, some from
 * the server directly and most after a retrieve with action 3. The fixed SENT instant lets
 * expected Date headers be formatted exactly, and protocol traces show which commands reach the
 * server.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailboxTest extends HostTest
{
	/**
	 * Epoch milliseconds, fixed so the Date header can be predicted with MailDateFormat.
	 */
	static final Date SENT = new Date(1700000000000L);

	@TempDir
	Path dir;

	/** A message from alice to bob, cc carol, reply to dave, with no content yet. */
	MimeMessage message() throws Exception
	{
		// Empty properties suffice: the message is only built and handed to the server's user,
		// never sent through a transport.
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("alice@localhost"));
		m.setRecipients(Message.RecipientType.TO, "bob@localhost");
		m.setRecipients(Message.RecipientType.CC, "carol@localhost");
		m.setReplyTo(InternetAddress.parse("dave@localhost"));
		m.setSubject("Parts");
		m.setSentDate(SENT);
		m.setHeader("X-Tag", "hi");
		return m;
	}

	void deliver(MimeMessage m) throws Exception
	{
		// saveChanges writes the MIME headers for the content before the message is handed over.
		m.saveChanges();
		greenMail.getUserManager().getUser("bob").deliver(m);
	}

	/** Puts in bob's mailbox a message with a plain part, an HTML part and an attachment. */
	void deliver() throws Exception
	{
		MimeMessage m = message();
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("plain text", "us-ascii", "plain");
		MimeBodyPart html = new MimeBodyPart();
		html.setText("<b>html</b>", "us-ascii", "html");
		MimeBodyPart file = new MimeBodyPart();
		file.setText("attached");
		file.setFileName("a.txt");
		// The filename and attachment disposition make this the one attachment the expressions
		// count.
		file.setDisposition(Part.ATTACHMENT);
		parts.addBodyPart(plain);
		parts.addBodyPart(html);
		parts.addBodyPart(file);
		m.setContent(parts);
		deliver(m);
	}

	@Test
	void retrievesSentMail()
	{
		connectSmtp();
		compose("bob@localhost", "Hello", "How are you?");
		act(26);
		connectPop3("bob");
		assertTrue(cnd(0));
		assertFalse(cnd(2, 1));
		act(3, 1);
		// Condition 2 turns true only after the message has been retrieved.
		assertTrue(cnd(2, 1));
		assertEquals("Hello", str(9, 1));
		assertEquals("How are you?", str(5, 1));
		act(1);
		assertFalse(cnd(0));
		act(9);
		assertFalse(cnd(1));
	}

	@Test
	void readsMailboxOnServer() throws Exception
	{
		deliver();
		connectPop3("bob");
		assertEquals(1, num(0));
		int size = num(2, 1);
		assertTrue(size > 0);
		// With one message in the box, its size equals the value of expression 1.
		assertEquals(size, num(1));
		assertEquals("Parts", str(39, 1));
		assertEquals("alice@localhost", str(40, 1));
		assertEquals("Date: " + new MailDateFormat().format(SENT) + "\r\n", str(41, 1));
		assertEquals("bob@localhost", str(42, 1));
		assertEquals("carol@localhost", str(43, 1));
		assertEquals("dave@localhost", str(44, 1));
		// Header reads from the server take the message number, then a header name and an index
		// among the headers of that name.
		assertEquals("hi", str(45, 1, "X-Tag", 0));
	}

	@Test
	void readsRetrievedMessage() throws Exception
	{
		deliver();
		connectPop3("bob");
		act(3, 1);
		assertTrue(cnd(4, 1));
		// Both conditions hold for this three-part message; the text/plain-only message in the
		// next test passes only condition 4.
		assertTrue(cnd(5, 1));
		assertEquals("plain text", str(5, 1));
		assertEquals("plain text", str(47, 1));
		assertEquals("<b>html</b>", str(48, 1));
		String headers = str(6, 1);
		assertTrue(headers.contains("Subject: Parts\r\n"));
		assertTrue(headers.contains("Content-Disposition: attachment; filename=a.txt\r\n"));
		assertEquals(headers, str(6, 1));
		assertEquals(1, num(7, 1));
		assertEquals("a.txt", str(46, 1, 1));
		// Attachment numbers start at 1 here: 1 names a.txt, and 2, past the only attachment,
		// reads empty.
		assertEquals("", str(46, 1, 2));
		assertTrue(str(8, 1).contains("<b>html</b>"));
		assertEquals("alice@localhost", str(10, 1));
		assertEquals("Date: " + new MailDateFormat().format(SENT) + "\r\n", str(11, 1));
		assertEquals("bob@localhost", str(12, 1));
		assertEquals("carol@localhost", str(13, 1));
		assertEquals("dave@localhost", str(14, 1));
		assertEquals("hi", str(38, 1, "X-Tag", 0));
		assertEquals(num(2, 1), num(65));
		assertEquals(num(2, 1), num(67));
	}

	@Test
	void singlePartMessageIsJudgedByItsOwnType() throws Exception
	{
		MimeMessage m = message();
		m.setText("only plain");
		deliver(m);
		connectPop3("bob");
		act(3, 1);
		assertTrue(cnd(4, 1));
		assertFalse(cnd(5, 1));
		// trim keeps the check to the text, whatever line breaks surround the body after delivery.
		assertEquals("only plain", str(5, 1).trim());
		assertEquals("only plain", str(47, 1).trim());
		assertEquals("", str(48, 1));
	}

	@Test
	void savesMailAndAttachment() throws Exception
	{
		deliver();
		connectPop3("bob");
		act(3, 1);
		Path mail = dir.resolve("mail.eml");
		act(28, 1, mail.toString());
		assertTrue(Files.readString(mail).contains("<b>html</b>"));
		Path attachment = dir.resolve("a.txt");
		act(33, 1, 1, attachment.toString());
		assertEquals("attached", Files.readString(attachment));
	}

	@Test
	void deleteRemovesMailFromServer() throws Exception
	{
		deliver();
		deliver();
		connectPop3("bob");
		// Message 3 does not exist among two, so nothing is deleted; deleting 1 then lowers both
		// the count and the server's own inbox to one.
		act(2, 3);
		assertEquals(2, num(0));
		act(2, 1);
		assertEquals(1, num(0));
		assertEquals(1, inbox("bob"));
	}

	@Test
	void freeMailForgetsRetrievedMessages() throws Exception
	{
		deliver();
		deliver();
		connectPop3("bob");
		act(3, 1);
		act(3, 2);
		// Freeing message 1 drops only its retrieved copy; action 30 then drops the other.
		act(29, 1);
		assertFalse(cnd(2, 1));
		assertTrue(cnd(2, 2));
		act(30);
		assertFalse(cnd(2, 2));
	}

	@Test
	void noopAndUidlTalkToServer() throws Exception
	{
		deliver();
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		traced(trace, () -> {
			connectPop3("bob");
			// The connect closes its line with INBOX; the condition logs in again.
			assertTrue(cnd(0));
			trace.reset();
			act(5);
			assertTrue(trace.toString().contains("NOOP"), trace.toString());
			act(7);
			assertTrue(trace.toString().contains("UIDL"), trace.toString());
		});
	}

	@Test
	void debugLogGetsServerError() throws Exception
	{
		Path log = dir.resolve("debug.log");
		act(31, 1);
		// Debug is switched on and its file named before the connect, so the failed login is
		// logged; matches needs the whole file to be that one CRLF-ended line.
		act(32, log.toString());
		act(0, "localhost", "bob", "wrong", 3110);
		assertFalse(cnd(0));
		assertTrue(Files.readString(log).matches("Authentication failed: .*Invalid password\r\n"));
	}

	@Test
	void timeoutsReadBack()
	{
		act(4, 30);
		act(10, 45);
		assertEquals(30, num(4));
		// The values set by actions 4 and 10 read back unchanged through expressions 4 and 18.
		assertEquals(45, num(18));
	}

	@Test
	void messageNumbersAreOneBased() throws Exception
	{
		deliver();
		connectPop3("bob");
		act(3, 0);
		act(3, 2);
		// Numbers 0 and 2 fall outside the single message, so retrieving them does nothing and
		// each read of them below gives empty text or 0.
		act(3, 1);
		for(int n : new int[]{0, 2})
		{
			assertFalse(cnd(2, n));
			assertEquals("", str(9, n));
			assertEquals("", str(39, n));
			assertEquals(0, num(2, n));
			assertEquals(0, num(7, n));
		}
	}

	@Test
	void missingFieldsOnServerGiveEmpty()
	{
		// Sent to a BCC alone, with no sender: no From, Date, To, CC or Reply-To
		connectSmtp();
		act(20, 1, 0, "");
		act(23, "bob@localhost");
		act(27, "text");
		act(26);
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		traced(trace, () -> {
			connectPop3("bob");
			for(int field = 40; field <= 44; field++)
			{
				assertEquals("", str(field, 1), "expression " + field);
			}
			assertEquals("", str(45, 1, "X-None", 0));
			// A header that is absent and an index past the headers of a name both read empty.
			assertEquals("", str(45, 1, "Received", 9));
		});
		// The connect and each of the seven reads close the INBOX they opened
		assertEquals(8, trace.toString().split("C: QUIT").length - 1, trace.toString());
		assertEquals(1, num(0));
	}
}
