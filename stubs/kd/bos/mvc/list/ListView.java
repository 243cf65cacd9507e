// Stand-in of the form platform: an open list of an entity's records (bos_list, or bos_listf7 as a
// lookup), run by the entity's list plug-ins (listplugins in its metadata). The filter panel's
// common columns are the metadata's filters; setFilter's filters decide the rows that its BillList
// billlistap shows; the user selects rows and runs operations on them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

	public static final String BILLLIST = "billlistap";

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, parameter.getBillFormId(), parent);
	}

	@Override
	protected String pluginClassNames() {
		return getMetadata().getProperty("listplugins", "");
	}

	@Override
	protected String controlClassName(String key) {
		return BILLLIST.equalsIgnoreCase(key) ? "BillList" : super.controlClassName(key);
	}

	@Override
	protected void load() {
		List<FilterColumn> columns = new ArrayList<>();
		for (String field : getMetadata().getProperty("filters", "").split(",")) {
			if (!field.trim().isEmpty()) {
				columns.add(new CommonFilterColumn(field.trim()));
			}
		}
		FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
		fireList(plugin -> plugin.filterContainerInit(args));
		setClientValue("filtercontainerap", "columns", columns);
		refresh();
	}

	private void refresh() {
		SetFilterEvent e = new SetFilterEvent(new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()));
		fireList(plugin -> plugin.setFilter(e));
		loadList(getControl(BILLLIST), getFormId(), e.getQFilters());
	}

	/** The rows the list shows. */
	@SuppressWarnings("unchecked")
	public List<DynamicObject> getRows() {
		return (List<DynamicObject>) getClientValue(BILLLIST, "rows");
	}

	/** The filter panel's common columns, as the plug-ins set them up. */
	@SuppressWarnings("unchecked")
	public List<FilterColumn> getFilterColumns() {
		return (List<FilterColumn>) getClientValue("filtercontainerap", "columns");
	}

	/** The user selects rows by pk; the first takes the focus. */
	public void select(Object... pks) {
		setClientValue(BILLLIST, "selected", Arrays.asList(pks));
		setClientValue(BILLLIST, "focus", pks.length == 0 ? null : pks[0]);
	}

	@SuppressWarnings("unchecked")
	private List<Object> getSelected() {
		Object selected = getClientValue(BILLLIST, "selected");
		return selected == null ? Collections.emptyList() : (List<Object>) selected;
	}

	/** The user opens the F7 of a field in the filter panel ("customer.id"): the rows it offers. */
	public List<DynamicObject> filterF7(String fieldName) {
		List<DynamicObject> offered = new ArrayList<>();
		request(() -> {
			BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
			fireList(plugin -> plugin.filterContainerBeforeF7Select(e));
			String refEntity = getModel().getDataEntityType().getProperty(fieldName.split("\\.")[0]).getRefEntity();
			offered.addAll(lookup(refEntity, e.getCustomQFilters()));
		});
		return offered;
	}

	@Override
	protected void doOperation(String operateKey) {
		switch (operateKey) {
		case "refresh":
			refresh();
			break;
		case "setdefault":
			setDefault();
			break;
		default:
			break;
		}
	}

	/** Marks the selected record as its customer's default, and the customer's other records as not. */
	private void setDefault() {
		DynamicObjectType type = getModel().getDataEntityType();
		for (Object pk : getSelected()) {
			Object customer = DB.load(type, pk).get("customer_id");
			for (DynamicObject obj : DB.loadAll(type)) {
				if (customer == null ? obj.get("customer_id") == null : customer.equals(obj.get("customer_id"))) {
					obj.set("isdefault", pk.equals(obj.getPkValue()));
					DB.save(obj);
				}
			}
		}
	}

	private void fireList(Consumer<AbstractListPlugin> event) {
		fire(plugin -> {
			if (plugin instanceof AbstractListPlugin) {
				event.accept((AbstractListPlugin) plugin);
			}
		});
	}
}
