// Stand-in of the form platform: listens to a list on a form deciding its rows.
package kd.bos.form.events;

public interface SetFilterListener {

	void setFilter(SetFilterEvent e);
}
