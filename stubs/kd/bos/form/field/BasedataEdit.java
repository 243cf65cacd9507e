// Stand-in of the form platform: the edit of a basedata reference field, with its F7 lookup.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		addListener(listener);
	}

	/** A filter the field's F7 always applies (kept on its view, "f7filter"). */
	public void setQFilter(QFilter filter) {
		host().setClientValue(getKey(), "f7filter", filter);
	}
}
