// Stand-in of the form platform: a custom event sent to a form.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String key;

	public CustomEventArgs(Object source, String key) {
		super(source);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
