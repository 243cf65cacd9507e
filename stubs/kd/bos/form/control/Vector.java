// Stand-in of the form platform: a vector icon; its font class is kept on its view ("fontclass").
package kd.bos.form.control;

public class Vector extends Control {

	public void setFontClass(String fontClass) {
		host().setClientValue(getKey(), "fontclass", fontClass);
	}
}
