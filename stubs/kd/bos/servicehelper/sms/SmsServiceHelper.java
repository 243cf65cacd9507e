// Stand-in of the form platform's short message service: it sends nothing, and keeps each
// message it was given (the phone number and the text) for reading.
package kd.bos.servicehelper.sms;

import java.util.ArrayList;
import java.util.List;

public class SmsServiceHelper {

	private static final List<String[]> SENT = new ArrayList<>();

	public static synchronized void send(String phone, String content) {
		SENT.add(new String[] { phone, content });
	}

	/** The messages given so far, each its phone number and text. */
	public static synchronized List<String[]> getSent() {
		return new ArrayList<>(SENT);
	}
}
