// Stand-in of the form platform: a picture; its address is kept on its view ("url").
package kd.bos.form.control;

public class Image extends Control {

	public void setUrl(String url) {
		host().setClientValue(getKey(), "url", url);
	}
}
