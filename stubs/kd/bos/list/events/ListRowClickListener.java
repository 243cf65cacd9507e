// Stand-in of the form platform: listens to the rows of a list double-clicked.
package kd.bos.list.events;

public interface ListRowClickListener {

	void listRowDoubleClick(ListRowClickEvent evt);
}
