// Stand-in of the form platform: a label; its text is kept on the view.
package kd.bos.form.control;

public class Label extends Control {

	public void setText(String text) {
		host().setClientValue(getKey(), "text", text);
	}
}
