// Stand-in of the form platform: an item of a combo field described at run time.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

	private LocaleString caption;
	private String value;

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value + "=" + caption;
	}
}
