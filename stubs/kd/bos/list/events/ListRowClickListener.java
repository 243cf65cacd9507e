// Stand-in of the form platform: listens to the rows of a list clicked or double-clicked.
package kd.bos.list.events;

public interface ListRowClickListener {

	default void listRowClick(ListRowClickEvent evt) {
	}

	default void listRowDoubleClick(ListRowClickEvent evt) {
	}
}
