// Stand-in of the form platform: listens to a search box's text entered.
package kd.bos.form.control.events;

public interface SearchEnterListener {

	void search(SearchEnterEvent e);
}
