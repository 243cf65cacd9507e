// Stand-in of the form platform: the grid of an entry (of the same key); its selected rows
// ("selected") and focus ("focusrow", "focusfield") are kept on its view.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

	public void addCellClickListener(CellClickListener listener) {
		addListener(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		addListener(listener);
	}

	public void focusCell(int row, String fieldKey) {
		getView().setClientValue(getKey(), "focusrow", row);
		getView().setClientValue(getKey(), "focusfield", fieldKey);
	}

	public void selectRows(int row) {
		getView().setClientValue(getKey(), "selected", new int[] { row });
	}

	public int[] getSelectRows() {
		Object selected = getView().getClientValue(getKey(), "selected");
		return selected == null ? new int[0] : (int[]) selected;
	}

	public void selectRows(int[] rows, int focusRow) {
		getView().setClientValue(getKey(), "selected", rows);
		getView().setClientValue(getKey(), "focusrow", focusRow);
	}

	public EntryState getEntryState() {
		Object row = getView().getClientValue(getKey(), "focusrow");
		return new EntryState((String) getView().getClientValue(getKey(), "focusfield"), row == null ? -1 : (Integer) row);
	}
}
