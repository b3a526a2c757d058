/*
 * Holds one fetched POP3 message; the conditions read content and contentType only after received
 * is true.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Message;

public class emailPop3Message
{

	Message msg = null;
	boolean received = false;
	int size = 0;
	InputStream inputStream = null;
	Object content = null;
	String contentType = null;
	String disposition = null;
	Date sentDate = null;
	ArrayList allHeaders = null;
	
}
