// Stand-in of the form platform: a list of uploaded pictures; its addresses are kept on its view ("urls").
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class ImageList extends Control {

	public void addUploadListener(UploadListener listener) {
		addListener(listener);
	}

	public void setImageUrls(String[] urls) {
		host().setClientValue(getKey(), "urls", urls);
	}
}
