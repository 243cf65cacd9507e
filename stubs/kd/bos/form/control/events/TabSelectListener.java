// Stand-in of the form platform: listens to the tabs chosen in a tab control.
package kd.bos.form.control.events;

public interface TabSelectListener {

	void tabSelected(TabSelectEvent e);
}
