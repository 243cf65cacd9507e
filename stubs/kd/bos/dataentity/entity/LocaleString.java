// Stand-in of the form platform: a text in the user's language.
package kd.bos.dataentity.entity;

public class LocaleString {

	private final String text;

	public LocaleString(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
