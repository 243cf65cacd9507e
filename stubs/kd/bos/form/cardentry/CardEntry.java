// Stand-in of the form platform: an entry shown as cards; which child controls each card shows
// is kept on its view ("visible.ROW" of the child's key).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

	public void setChildVisible(boolean visible, int row, String... keys) {
		for (String key : keys) {
			host().setClientValue(key, "visible." + row, visible);
		}
	}
}
