// Stand-in of the form platform: a control of a form. The host builds controls afresh for each
// request; what a control shows is kept on its view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

	private String key;
	private IFormView view;
	private final List<Object> listeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/** The host's side of the view, which keeps what the control shows. */
	protected FormView host() {
		return (FormView) view;
	}

	public void addClickListener(ClickListener listener) {
		listeners.add(listener);
	}

	protected void addListener(Object listener) {
		listeners.add(listener);
	}

	/** The listeners of one kind that the plug-ins registered on this control. */
	public <T> List<T> getListeners(Class<T> kind) {
		List<T> found = new ArrayList<>();
		for (Object listener : listeners) {
			if (kind.isInstance(listener)) {
				found.add(kind.cast(listener));
			}
		}
		return found;
	}
}
