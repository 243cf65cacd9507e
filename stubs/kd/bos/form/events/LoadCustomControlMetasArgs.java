// Stand-in of the form platform: a form about to open takes controls built at run time; each
// item is a container's key ("id") and the controls put in it ("items"). The source is what the
// form is opened with.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient List<Map<String, Object>> items = new ArrayList<>();

	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}
}
