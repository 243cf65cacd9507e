// Stand-in of the form platform: a tab control.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

	public void addTabSelectListener(TabSelectListener listener) {
		addListener(listener);
	}

	/** The tab chosen; at first the first of those the metadata lists (tabs.KEY). */
	public String getCurrentTab() {
		Object current = host().getClientValue(getKey(), "currenttab");
		return current != null ? (String) current : host().getMetadata().getProperty("tabs." + getKey(), "").split(",")[0];
	}
}
