// Stand-in of the form platform: the grid of an entry (of the same key); its selected rows
// ("selected") and focus ("focusrow", "focusfield") are kept on its view.
package kd.bos.form.control;

import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * getSelectRows gives an empty array and getEntryState a focus row of -1 when nothing was stored;
 * selectRows(int) replaces any earlier selection.
 */
public class EntryGrid extends Control {

	public void addCellClickListener(CellClickListener listener) {
		addListener(listener);
	}

	public void addPackageDataListener(PackageDataListener listener) {
		addListener(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		addListener(listener);
	}

	public void focusCell(int row, String fieldKey) {
		host().setClientValue(getKey(), "focusrow", row);
		host().setClientValue(getKey(), "focusfield", fieldKey);
	}

	public void selectRows(int row) {
		host().setClientValue(getKey(), "selected", new int[] { row });
	}

	public int[] getSelectRows() {
		Object selected = host().getClientValue(getKey(), "selected");
		return selected == null ? new int[0] : (int[]) selected;
	}

	public void selectRows(int[] rows, int focusRow) {
		host().setClientValue(getKey(), "selected", rows);
		host().setClientValue(getKey(), "focusrow", focusRow);
	}

	public EntryState getEntryState() {
		Object row = host().getClientValue(getKey(), "focusrow");
		return new EntryState((String) host().getClientValue(getKey(), "focusfield"), row == null ? -1 : (Integer) row);
	}
}
