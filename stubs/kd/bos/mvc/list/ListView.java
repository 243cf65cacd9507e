// Stand-in of the form platform: an open list of an entity's records (bos_list, or bos_listf7 as a
// lookup), run by the entity's list plug-ins (listplugins in its metadata). The filter panel's
// common columns are the metadata's filters; setFilter's filters decide the rows that its BillList
// billlistap shows; the user selects rows and runs operations on them. An operation that the
// metadata names as a push (push.KEY=SOURCE>TARGET) pushes the selected bills (ConvertServiceHelper).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;


import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class ListView extends FormView implements IListView {

	public static final String BILLLIST = "billlistap";

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, parameter.getBillFormId(), parent);
	}

	/** The list's plug-ins: moblistplugins for a mobile list, else listplugins, of the list form's own metadata where it names them, else of the entity's. */
	@Override
	protected String pluginClassNames() {
		String key = getFormShowParameter() instanceof MobileListShowParameter ? "moblistplugins" : "listplugins";
		String listFormId = getFormShowParameter().getFormId();
		Properties own = EntityMetadataCache.getMetadata(listFormId == null ? "bos_list" : listFormId);
		return own.getProperty(key, getMetadata().getProperty(key, ""));
	}

	/** The list's controls: its BillList billlistap, its toolbar toolbarap and those listcontrols in the entity's metadata names. */
	@Override
	protected String controlClassName(String key) {
		String className = BILLLIST.equalsIgnoreCase(key) ? "BillList" : "toolbarap".equalsIgnoreCase(key) ? "Toolbar" : null;
		for (String item : getMetadata().getProperty("listcontrols", "").split(",")) {
			String[] parts = item.trim().split(":");
			className = parts[0].equalsIgnoreCase(key) ? parts[1] : className;
		}
		return className;
	}

	@Override
	protected String listEntity(String key) {
		return BILLLIST.equalsIgnoreCase(key) ? getFormId() : super.listEntity(key);
	}

	/** A list's plug-ins hear the item clicks of all its toolbars. */
	@Override
	protected void itemClickListeners(List<ItemClickListener> listeners) {
		fireList(listeners::add);
	}

	@Override
	public String toString() {
		return (getFormShowParameter() instanceof MobileListShowParameter ? "MobileListView-" : "ListView-") + getFormId();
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

	@Override
	public void refresh() {
		SetFilterEvent e = new SetFilterEvent(new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()));
		fireList(plugin -> plugin.setFilter(e));
		List<QFilter> filters = new ArrayList<>(e.getQFilters());
		filters.addAll(e.getCustomQFilters());
		List<DynamicObject> rows = loadList(getControl(BILLLIST), filters);
		String operations = getMetadata().getProperty("opcolumn");
		Map<Object, List<String>> shown = new LinkedHashMap<>();
		for (DynamicObject row : operations == null ? new ArrayList<DynamicObject>() : rows) {
			List<OperationColItem> items = new ArrayList<>();
			Arrays.stream(operations.split(",")).forEach(key -> items.add(new OperationColItem(key.trim())));
			PackageDataEvent cell = new PackageDataEvent(new ListOperationColumnDesc(), row, items);
			fire(plugin -> plugin.packageData(cell));
			shown.put(row.getPkValue(), items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList()));
		}
		setClientValue(BILLLIST, "operations", shown);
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

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		getSelected().forEach(pk -> rows.add(new ListSelectedRow(pk)));
		return rows;
	}

	@Override
	public Object getFocusRowPkId() {
		return getClientValue(BILLLIST, "focus");
	}

	/** A hyperlink in a row opens its bill, unless billListHyperLinkClick cancels. */
	@Override
	protected void afterHyperLinkClick(HyperLinkClickEvent e) {
		HyperLinkClickArgs args = new HyperLinkClickArgs(e);
		fireList(plugin -> plugin.billListHyperLinkClick(args));
		if (!args.isCancel()) {
			showBill(getFocusRowPkId(), OperationStatus.EDIT, false);
		}
	}

	/** The user double-clicks a row: it is selected and its bill opens, unless listRowDoubleClick cancels. */
	@Override
	public void doubleClick(String key, Object pk) {
		select(pk);
		super.doubleClick(key, pk);
	}

	@Override
	protected void afterDoubleClick(ListRowClickEvent e) {
		fireList(plugin -> plugin.listRowDoubleClick(e));
		if (!e.isCancel()) {
			showBill(e.getCurrentListSelectedRow().getPrimaryKeyValue(), OperationStatus.EDIT, false);
		}
	}

	@Override
	public void refreshList(BillList list) {
		refresh();
	}

	/** Opens a bill of the list (a copy of it with iscopy), unless beforeShowBill cancels. */
	private void showBill(Object pk, OperationStatus status, boolean copy) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(getFormId());
		parameter.setPkId(pk);
		parameter.setStatus(status);
		if (copy) {
			parameter.setCustomParam("iscopy", Boolean.TRUE);
		}
		BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
		fireList(plugin -> plugin.beforeShowBill(e));
		if (!e.isCancel()) {
			showForm(parameter);
		}
	}

	/** The user opens the F7 of a field in the filter panel ("customer.id"): the rows it offers. */
	public List<DynamicObject> filterF7(String fieldName) {
		List<DynamicObject> offered = new ArrayList<>();
		request(() -> {
			BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
			fireList(plugin -> plugin.filterContainerBeforeF7Select(e));
			String refEntity = getModel().getDataEntityType().getProperty(fieldName.split("\\.")[0]).getRefEntity();
			ListShowParameter list = new ListShowParameter();
			list.setFormId("bos_listf7");
			list.setBillFormId(refEntity);
			offered.addAll(lookup(list, e.getCustomQFilters()));
		});
		return offered;
	}

	@Override
	protected void doOperation(FormOperate operate) {
		String operateKey = operate.getOperateKey();
		DynamicObjectType type = getModel().getDataEntityType();
		switch (operateKey) {
		case "refresh":
			refresh();
			break;
		case "setdefault":
			setDefault();
			break;
		case "submit":
		case "unsubmit":
		case "audit":
		case "unaudit":
		case "delete":
			runStored(operate, getSelected().stream().map(pk -> DB.load(type, pk)).toArray(DynamicObject[]::new));
			refresh();
			break;
		case "view":
			showBill(getFocusRowPkId(), OperationStatus.VIEW, false);
			break;
		case "copy":
			showBill(getSelected().get(0), OperationStatus.ADDNEW, true);
			break;
		default:
			String push = getMetadata().getProperty("push." + operateKey);
			if (push != null) {
				ConvertServiceHelper.push(push.split(">")[0], push.split(">")[1], getSelected().toArray());
			} else if (hasStatusOperation(operateKey)) {
				runStored(operate, getSelected().stream().map(pk -> DB.load(type, pk)).toArray(DynamicObject[]::new));
				refresh();
			}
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
