// Stand-in of the form platform: a control the form does not describe asked for by its key; a plug-in may give it.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs {

	private final String key;
	private Control control;

	public OnGetControlArgs(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}
}
