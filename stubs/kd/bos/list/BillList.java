// Stand-in of the form platform: a list of an entity's records on a form. The rows it shows
// ("rows"), the filters set on it ("qfilters") and the focused row's pk ("focus") are kept on its view.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

	private String billFormId;

	/** The entity whose records the list shows. */
	public DynamicObjectType getEntityType() {
		return EntityMetadataCache.getDataEntityType(billFormId);
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void addSetFilterListener(SetFilterListener listener) {
		addListener(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		addListener(listener);
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
		addListener(listener);
	}

	public ListSelectedRowCollection getSelectedRows() {
		return ((IListView) getView()).getSelectedRows();
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return new ListSelectedRow(getFocusRowPkId());
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		addListener(listener);
	}

	public void addListRowDoubleClickListener(ListRowClickListener listener) {
		addListener(listener);
	}

	/** Filters the rows that the list loads from now on ("qfilters"). */
	public void setQFilters(List<QFilter> qFilters) {
		host().setClientValue(getKey(), "qfilters", qFilters);
	}

	/** Loads the rows again. */
	public void refresh() {
		host().refreshList(this);
	}

	public Object getFocusRowPkId() {
		return host().getClientValue(getKey(), "focus");
	}
}
