// Stand-in of the form platform: a basedata field's text typed for a fuzzy search.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BasedataFuzzySearchEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BasedataFuzzySearchEvent(Object source) {
		super(source);
	}
}
