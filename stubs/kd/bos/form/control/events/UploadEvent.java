// Stand-in of the form platform: pictures uploaded (their addresses) or removed (their indexes).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Object[] urls;
	private final transient Object[] indexes;

	public UploadEvent(Object source, Object[] urls, Object[] indexes) {
		super(source);
		this.urls = urls;
		this.indexes = indexes;
	}

	public Object[] getUrls() {
		return urls;
	}

	public Object[] getIndexes() {
		return indexes;
	}
}
