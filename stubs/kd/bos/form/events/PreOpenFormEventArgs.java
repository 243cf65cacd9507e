// Stand-in of the form platform: a form about to open.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public PreOpenFormEventArgs(Object source) {
		super(source);
	}
}
