// Stand-in of the form platform: a vector icon built at run time.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {

	public void setfontClass(String fontClass) {
		put("fontclass", fontClass);
	}

	public void setClickable(boolean clickable) {
		put("clickable", clickable);
	}
}
