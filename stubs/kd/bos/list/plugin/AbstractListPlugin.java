// Stand-in of the form platform: the base of a list plug-in, with the list's events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

	public IListModel getListModel() {
		return (IListModel) getModel();
	}

	public void filterContainerInit(FilterContainerInitArgs e) {
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
	}
}
