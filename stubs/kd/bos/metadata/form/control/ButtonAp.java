// Stand-in of the form platform: a button built at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {

	public void setHeight(LocaleString height) {
		put("height", height.toString());
	}

	public void setTextAlign(String textAlign) {
		put("textalign", textAlign);
	}

	public void setRadius(String radius) {
		put("radius", radius);
	}
}
