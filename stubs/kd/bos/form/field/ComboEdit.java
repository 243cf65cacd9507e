// Stand-in of the form platform: the edit of a combo field; the items it offers are kept on its view ("items").
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

	public void setComboItems(List<ComboItem> comboItems) {
		host().setClientValue(getKey(), "items", comboItems);
	}

	/** Selects an item: the field takes its value. */
	public void selectedStore(ComboItem item) {
		getView().getModel().setValue(getKey(), item.getValue());
	}
}
