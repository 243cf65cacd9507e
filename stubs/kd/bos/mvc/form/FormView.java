// Stand-in of the form platform: an open form, and the host's side of it. Like a stateless
// server, the host builds fresh plug-ins and controls for each request (the opening and every
// user action); the model, what the controls show, the messages and the forms opened from it live
// with the page. The user's actions (open, setValue, click, f7, invokeOperation, ...) are its
// public methods; a KDBizException that ends one is shown as a message.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
			"kd.bos.form.chart.", "kd.bos.list.", "kd.bos.form.cardentry." };

	private final FormShowParameter parameter;
	private final String formId;
	private final Properties metadata;
	private final FormView parent;
	private final FormDataModel model;
	private final List<FormView> children = new ArrayList<>();
	private final Map<String, Map<String, Object>> clientValues = new HashMap<>();
	private final List<String> clientCalls = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private List<AbstractFormPlugin> plugins = new ArrayList<>();
	private Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private OperationStatus status;
	private boolean inRequest;
	private boolean closed;
	private Object returnData;
	private ConfirmCallBackListener confirm;
	private static final Map<String, FormView> PAGES = new HashMap<>();

	protected FormView(FormShowParameter parameter, String formId, FormView parent) {
		this.parameter = parameter;
		this.formId = formId;
		this.metadata = EntityMetadataCache.getMetadata(formId);
		this.parent = parent;
		this.model = new FormDataModel(this, EntityMetadataCache.getDataEntityType(formId));
		this.status = parameter.getStatus() != null ? parameter.getStatus() : getPkId() == null ? OperationStatus.ADDNEW : OperationStatus.EDIT;
	}

	private Object getPkId() {
		return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
	}

	/** Opens a form as the user does: its plug-ins' events run in the platform's order; a home page then opens its cards. */
	public static FormView open(FormShowParameter parameter) {
		return open(parameter, null);
	}

	private static FormView open(FormShowParameter parameter, FormView parent) {
		FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
				: new FormView(parameter, parameter.getFormId(), parent);
		if (parameter.getPageId() == null) {
			parameter.setPageId(String.valueOf(DB.genLongId("page")));
		}
		PAGES.put(parameter.getPageId(), view);
		view.request(() -> {
			view.fire(plugin -> plugin.preOpenForm(new PreOpenFormEventArgs(parameter)));
			LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
			view.fire(plugin -> plugin.loadCustomControlMetas(metas));
			metas.getItems().forEach(item -> view.setClientValue((String) item.get("id"), "items", item.get("items")));
			view.load();
		});
		for (String card : view.metadata.getProperty("cards", "").split(",")) {
			if (!card.isEmpty()) {
				FormShowParameter cardParameter = new FormShowParameter();
				cardParameter.setFormId(card);
				cardParameter.getOpenStyle().setShowType(ShowType.InContainer);
				view.showForm(cardParameter);
			}
		}
		return view;
	}

	/** The form's data as it opens: a new record, a copy of a stored one ("iscopy"), or the stored one for a pk; then the lists on it. */
	protected void load() {
		Object pkId = getPkId();
		if (pkId == null) {
			newData();
		} else if (Boolean.TRUE.equals(parameter.getCustomParam("iscopy"))) {
			applyEntityType();
			model.copy(pkId);
			fire(plugin -> plugin.afterCopyData(new EventObject(this)));
		} else {
			applyEntityType();
			model.load(pkId);
			fire(plugin -> plugin.afterLoadData(new EventObject(this)));
		}
		fire(plugin -> plugin.beforeBindData(new EventObject(this)));
		fire(plugin -> plugin.afterBindData(new EventObject(this)));
		for (String key : metadata.stringPropertyNames()) {
			if (key.startsWith("opcolumn.")) {
				updateView(key.substring("opcolumn.".length()));
			}
		}
		for (String item : metadata.getProperty("controls", "").split(",")) {
			String[] parts = item.trim().split(":");
			if (parts.length > 2 && BillList.class.getSimpleName().equals(parts[1])) {
				loadList(getControl(parts[0]), new ArrayList<>());
			}
		}
	}

	/** The type the plug-ins give the form's data (getEntityType), asked for once the new data's event has run. */
	private void applyEntityType() {
		GetEntityTypeEventArgs e = new GetEntityTypeEventArgs((MainEntityType) model.getDataEntityType());
		fire(plugin -> plugin.getEntityType(e));
		if (e.getNewEntityType() != null) {
			model.setType(e.getNewEntityType());
		}
	}

	private void newData() {
		fire(plugin -> plugin.createNewData(new BizDataEventArgs(this)));
		applyEntityType();
		model.createNewData();
		fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
	}

	/** A list shows the entity's records that the filters and its data provider's filters let through. */
	protected List<DynamicObject> loadList(BillList list, List<QFilter> filters) {
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
		list.getListeners(CreateListDataProviderListener.class).forEach(listener -> listener.createListDataProvider(args));
		ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
		SetFilterEvent setFilter = new SetFilterEvent(new ArrayList<>());
		list.getListeners(SetFilterListener.class).forEach(listener -> listener.setFilter(setFilter));
		List<QFilter> all = new ArrayList<>(filters);
		all.addAll(setFilter.getQFilters());
		provider.setQuery(list.getEntityType(), all);
		List<DynamicObject> rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
		setClientValue(list.getKey(), "rows", rows);
		return rows;
	}

	/** The user sets a field's value. */
	public void setValue(String key, Object value) {
		request(() -> model.setValue(key, value));
	}

	/** The user sets a field's value in an entry row. */
	public void setValue(String key, Object value, int row) {
		request(() -> model.setValue(key, value, row));
	}

	/** The user adds a row to an entry: afterAddRow. */
	public void addRow(String entryKey) {
		request(() -> {
			int row = model.createNewEntryRow(entryKey);
			RowDataEntity[] rows = { new RowDataEntity(row, model.getEntryEntity(entryKey).get(row)) };
			AfterAddRowEventArgs e = new AfterAddRowEventArgs(model.getDataEntityType().getProperty(entryKey), rows);
			fire(plugin -> plugin.afterAddRow(e));
		});
	}

	/** The user chooses a tab of a tab control. */
	public void selectTab(String tabKey, String key) {
		setClientValue(tabKey, "currenttab", key);
		request(() -> {
			Tab tab = getControl(tabKey);
			TabSelectEvent e = new TabSelectEvent(tab, key);
			tab.getListeners(TabSelectListener.class).forEach(listener -> listener.tabSelected(e));
		});
	}

	/** The user clicks a control: beforeClick, which may cancel, then click. */
	public void click(String key) {
		request(() -> {
			Control control = getControl(key);
			BeforeClickEvent before = new BeforeClickEvent(control);
			fire(plugin -> plugin.beforeClick(before));
			if (!before.isCancel()) {
				control.getListeners(ClickListener.class).forEach(listener -> listener.click(new EventObject(control)));
			}
		});
	}

	/** The user clicks a control in a row of an entry (a card): the row becomes the entry's current row. */
	public void click(String key, String entryKey, int row) {
		model.setEntryCurrentRowIndex(entryKey, row);
		click(key);
	}

	/** The user uploads pictures to a picture list. */
	public void upload(String key, String... urls) {
		request(() -> {
			ImageList list = getControl(key);
			UploadEvent e = new UploadEvent(list, urls, null);
			list.getListeners(UploadListener.class).forEach(listener -> listener.upload(e));
		});
	}

	/** The user removes pictures from a picture list, by index. */
	public void removeUploaded(String key, Integer... indexes) {
		request(() -> {
			ImageList list = getControl(key);
			UploadEvent e = new UploadEvent(list, null, indexes);
			list.getListeners(UploadListener.class).forEach(listener -> listener.remove(e));
		});
	}

	/** The user clicks a cell of an entry grid: the row's selection turns over and it takes the focus. */
	public void cellClick(String gridKey, String fieldKey, int row) {
		request(() -> {
			EntryGrid grid = getControl(gridKey);
			List<Integer> selected = new ArrayList<>();
			Arrays.stream(grid.getSelectRows()).forEach(selected::add);
			if (row >= 0 && !selected.remove((Integer) row)) {
				selected.add(row);
			}
			grid.selectRows(selected.stream().mapToInt(Integer::intValue).toArray(), row);
			setClientValue(gridKey, "focusfield", fieldKey);
			CellClickEvent e = new CellClickEvent(grid, fieldKey, row);
			grid.getListeners(CellClickListener.class).forEach(listener -> listener.cellClick(e));
		});
	}

	/** The user double-clicks a row of a list: the row takes the focus. */
	public void doubleClick(String key, Object pk) {
		setClientValue(key, "focus", pk);
		request(() -> {
			BillList list = getControl(key);
			ListRowClickEvent e = new ListRowClickEvent(list, new ListSelectedRow(pk));
			list.getListeners(ListRowClickListener.class).forEach(listener -> listener.listRowDoubleClick(e));
			afterDoubleClick(e);
		});
	}

	/** What a double click does beyond the list's listeners: nothing on a form. */
	protected void afterDoubleClick(ListRowClickEvent e) {
	}

	/** A list on the form loads its rows again. */
	@SuppressWarnings("unchecked")
	public void refreshList(BillList list) {
		Object filters = getClientValue(list.getKey(), "qfilters");
		loadList(list, filters == null ? new ArrayList<>() : (List<QFilter>) filters);
	}

	/** The user opens a basedata field's F7: the rows of the referenced entity that its lookup list offers, as the plug-ins' filters (and the custom params rang, the ids it may offer, and groupStandard, the class standard of a class F7) decide them. */
	public List<DynamicObject> f7(String key) {
		return f7(key, 0);
	}

	/** The same for a basedata field of an entry row. */
	public List<DynamicObject> f7(String key, int row) {
		List<DynamicObject> offered = new ArrayList<>();
		request(() -> {
			BasedataEdit edit = getControl(key);
			DynamicProperty property = model.findProperty(key);
			ListShowParameter list = parameter instanceof MobileFormShowParameter ? new MobileListShowParameter() : new ListShowParameter();
			list.setFormId("bos_listf7");
			list.setBillFormId(property.getRefEntity());
			BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, list, row);
			edit.getListeners(BeforeF7SelectListener.class).forEach(listener -> listener.beforeF7Select(e));
			if (!e.isCancel()) {
				List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
				if (getClientValue(key, "f7filter") != null) {
					filters.add((QFilter) getClientValue(key, "f7filter"));
				}
				if (e.getFormShowParameter().getCustomParam("rang") != null) {
					filters.add(new QFilter("id", "in", e.getFormShowParameter().getCustomParam("rang")));
				}
				if (e.getFormShowParameter().getCustomParam("groupStandard") != null) {
					filters.add(new QFilter("standard", "=", e.getFormShowParameter().getCustomParam("groupStandard")));
				}
				offered.addAll(lookup(list, filters));
			}
		});
		return offered;
	}

	/** The user clicks the hyperlink in a field of an entry grid's row. */
	public void entryHyperLinkClick(String gridKey, String fieldName, int row) {
		request(() -> {
			EntryGrid grid = getControl(gridKey);
			HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
			grid.getListeners(HyperLinkClickListener.class).forEach(listener -> listener.hyperLinkClick(e));
		});
	}

	/** The user enters a text in a search box. */
	public void search(String key, String text) {
		request(() -> {
			Search search = getControl(key);
			SearchEnterEvent e = new SearchEnterEvent(search, text);
			search.getListeners(SearchEnterListener.class).forEach(listener -> listener.search(e));
		});
	}

	/** Opens a lookup list, limited by the filters besides its own; its rows. */
	protected List<DynamicObject> lookup(ListShowParameter list, List<QFilter> filters) {
		list.setLookUp(true);
		list.getListFilterParameter().getQFilters().addAll(filters);
		showForm(list);
		return ((ListView) children.get(children.size() - 1)).getRows();
	}

	/** The user clicks an item of a toolbar. */
	public void itemClick(String toolbarKey, String itemKey) {
		request(() -> {
			Control toolbar = getControl(toolbarKey);
			ItemClickEvent e = new ItemClickEvent(toolbar, itemKey);
			List<ItemClickListener> listeners = toolbar == null ? new ArrayList<>() : toolbar.getListeners(ItemClickListener.class);
			itemClickListeners(listeners);
			listeners.stream().distinct().forEach(listener -> listener.itemClick(e));
		});
	}

	/** Who hears item clicks besides a toolbar's listeners: no one on a form. */
	protected void itemClickListeners(List<ItemClickListener> listeners) {
	}

	/** The user clicks the hyperlink in a field of a list's row: the row takes the focus. */
	public void hyperLinkClick(String key, String fieldName, Object pk) {
		setClientValue(key, "focus", pk);
		request(() -> {
			BillList list = getControl(key);
			HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, -1);
			list.getListeners(HyperLinkClickListener.class).forEach(listener -> listener.hyperLinkClick(e));
			afterHyperLinkClick(e);
		});
	}

	/** What a hyperlink click does beyond the list's listeners: nothing on a form. */
	protected void afterHyperLinkClick(HyperLinkClickEvent e) {
	}

	/** The user runs an operation (or a plug-in does): beforeDoOperation, which may cancel it, the operation's work, afterDoOperation. */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		OperationResult result = new OperationResult();
		request(() -> {
			FormOperate operate = new FormOperate(operateKey, option);
			BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
			try {
				fire(plugin -> plugin.beforeDoOperation(before));
				result.setSuccess(!before.isCancel());
				if (before.isCancel()) {
					return;
				}
				doOperation(operate);
			} catch (KDBizException e) {
				result.setSuccess(false);
				result.setMessage(e.getMessage());
				throw e;
			}
			fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
		});
		return result;
	}

	/** The platform's work of an operation; an operation it has no work for only runs its events. */
	protected void doOperation(FormOperate operate) {
		String operateKey = operate.getOperateKey();
		DynamicObject data = model.getDataEntity();
		switch (operateKey) {
		case "save":
		case "saveandnew":
			DB.save(data);
			status = OperationStatus.EDIT;
			if ("saveandnew".equals(operateKey)) {
				newData();
				status = OperationStatus.ADDNEW;
			}
			break;
		case "submit":
		case "unsubmit":
		case "audit":
		case "unaudit":
			runStored(operate, data);
			break;
		case "refresh":
			if (data.getPkValue() != null) {
				model.load(data.getPkValue());
			}
			break;
		case "deleteentry": // the selected rows of the entries' grids
			for (DynamicProperty entry : model.getDataEntityType().getProperties()) {
				if (entry.isCollection() && getClientValue(entry.getName(), "selected") != null) {
					model.deleteEntryRows(entry.getName(), (int[]) getClientValue(entry.getName(), "selected"));
				}
			}
			break;
		default:
			if (hasStatusOperation(operateKey)) {
				runStored(operate, data);
			}
			break;
		}
	}

	/** Whether the entity's metadata declares the operation's status move (op.KEY), through the table it is stored with. */
	protected boolean hasStatusOperation(String operateKey) {
		for (String id = getFormId(); id != null; id = EntityMetadataCache.getMetadata(id).getProperty("table", EntityMetadataCache.getMetadata(id).getProperty("entity"))) {
			if (EntityMetadataCache.getMetadata(id).getProperty("op." + operateKey) != null) {
				return true;
			}
		}
		return false;
	}

	/** Runs an operation on stored bills (OperationServiceHelper); a refusal ends the user's action with its message. */
	protected static void runStored(FormOperate operate, DynamicObject... bills) {
		OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), bills[0].getDataEntityType().getName(), bills, operate.getOption());
		if (!result.isSuccess()) {
			throw new KDBizException(result.getMessage());
		}
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	public String getFormId() {
		return formId;
	}

	public Properties getMetadata() {
		return metadata;
	}

	/** The forms opened from this one (a home page's cards among them), in the order they opened. */
	public List<FormView> getChildren() {
		return children;
	}

	/** The last form with this id opened from this one; null where there is none. */
	public FormView getChild(String formId) {
		FormView found = null;
		for (FormView child : children) {
			found = formId.equals(child.formId) ? child : found;
		}
		return found;
	}

	/** What a control shows (its "text", whether it is "visible" or "enable"), as the plug-ins set it. */
	public Object getClientValue(String key, String name) {
		return clientValues.getOrDefault(key.toLowerCase(), new HashMap<>()).get(name);
	}

	public void setClientValue(String key, String name, Object value) {
		clientValues.computeIfAbsent(key.toLowerCase(), k -> new HashMap<>()).put(name, value);
	}

	/** The control methods called on the client, as "key.method". */
	public List<String> getClientCalls() {
		return clientCalls;
	}

	/** The messages and notifications shown, in order. */
	public List<String> getMessages() {
		return messages;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key.toLowerCase());
		if (control == null) {
			String className = controlClassName(key);
			DynamicProperty property = model.findProperty(key);
			if (className == null && property != null && (property.isRef() || "combo".equals(property.getKind()))) {
				className = property.isRef() ? BasedataEdit.class.getSimpleName() : ComboEdit.class.getSimpleName();
			}
			control = className == null ? null : newControl(className);
			if (control == null) {
				OnGetControlArgs args = new OnGetControlArgs(key);
				fire(plugin -> plugin.onGetControl(args));
				control = args.getControl();
			}
			if (control instanceof BillList) {
				((BillList) control).setBillFormId(listEntity(key));
			}
			if (control != null) {
				control.setKey(key);
				control.setView(this);
				controls.put(key.toLowerCase(), control);
			}
		}
		return (T) control;
	}

	/** The entity of a list on the form, as the metadata names it (billlistap:BillList:ENTITY). */
	protected String listEntity(String key) {
		String entity = null;
		for (String item : metadata.getProperty("controls", "").split(",")) {
			String[] parts = item.trim().split(":");
			entity = parts[0].equalsIgnoreCase(key) && parts.length > 2 ? parts[2] : entity;
		}
		return entity;
	}

	/** The class of a control as the metadata names it; null where it names none. */
	protected String controlClassName(String key) {
		String className = null;
		for (String item : metadata.getProperty("controls", "").split(",")) {
			String[] parts = item.trim().split(":");
			className = parts[0].equalsIgnoreCase(key) ? parts[1] : className;
		}
		return className;
	}

	@Override
	public FormDataModel getModel() {
		return model;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		String target = parameter.getOpenStyle().getTargetKey();
		children.removeIf(child -> target != null && target.equals(child.parameter.getOpenStyle().getTargetKey()));
		parameter.setPageId(String.valueOf(DB.genLongId("page")));
		children.add(open(parameter, this));
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			setClientValue(key, "visible", visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			setClientValue(key, "enable", enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			setClientValue(key, "enable." + row, enable);
		}
	}

	@Override
	public void showTipNotification(String message) {
		messages.add(message);
	}

	@Override
	public void showSuccessNotification(String message) {
		messages.add(message);
	}

	@Override
	public void showErrorNotification(String message) {
		messages.add(message);
	}

	@Override
	public OperationStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}
		};
	}

	/** The form closes (the user closes it, or a plug-in); the parent's plug-in named by the CloseCallBack hears it. */
	@Override
	public void close() {
		request(() -> fire(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this))));
		closed = true;
		CloseCallBack callBack = parameter.getCloseCallBack();
		if (callBack != null && parent != null) {
			ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
			parent.request(() -> parent.fire(plugin -> {
				if (plugin.getClass().getName().equals(callBack.getClassName())) {
					plugin.closedCallBack(e);
				}
			}));
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/** The data the form hands its parent when it closes. */
	public void returnDataToParent(Object returnData) {
		this.returnData = returnData;
	}

	@Override
	public void showMessage(String message) {
		messages.add(message);
	}

	/** Shows a confirmation; the user answers it with answerConfirm. */
	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
		messages.add(message);
		confirm = listener;
	}

	/** The user answers the confirmation shown last: the plug-in named by its listener hears the answer. */
	public void answerConfirm(MessageBoxResult result) {
		ConfirmCallBackListener listener = confirm;
		confirm = null;
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
		request(() -> fire(plugin -> {
			if (plugin.getClass().getName().equals(listener.getClassName())) {
				plugin.confirmCallBack(e);
			}
		}));
	}

	@Override
	public IFormView getView(String pageId) {
		FormView view = pageId == null ? null : PAGES.get(pageId);
		return view == null || view.closed ? null : view;
	}

	/** Offers the user a file to download (kept as the client call "download:URL"). */
	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public void sendFormAction(IFormView view) {
		clientCalls.add("sendFormAction");
	}

	/** An entry grid with an operation column (opcolumn.KEY in the metadata) shows its operations again: each row's, as the grid's package-data listeners leave them ("operations"). */
	@Override
	public void updateView(String key) {
		String operations = metadata.getProperty("opcolumn." + key);
		if (operations == null) {
			return;
		}
		EntryGrid grid = getControl(key);
		List<List<String>> shown = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity(key)) {
			List<OperationColItem> items = new ArrayList<>();
			Arrays.stream(operations.split(",")).forEach(item -> items.add(new OperationColItem(item.trim())));
			PackageDataEvent e = new PackageDataEvent(new OperationColumn(), row, items);
			grid.getListeners(PackageDataListener.class).forEach(listener -> listener.packageData(e));
			shown.add(items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList()));
		}
		setClientValue(key, "operations", shown);
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> values) {
		values.forEach((name, value) -> setClientValue(key, name, value));
	}

	@Override
	public void download(String url) {
		clientCalls.add("download:" + url);
	}

	@Override
	public <T> T getService(Class<T> serviceClass) {
		IClientViewProxy proxy = this::invokeControlMethod;
		return serviceClass == IClientViewProxy.class ? serviceClass.cast(proxy) : null;
	}

	/** A control method called on the client; "trigger" on a home page's card container refreshes each card. */
	private void invokeControlMethod(String key, String methodName, Object... args) {
		clientCalls.add(key + "." + methodName);
		List<String> cards = Arrays.asList(metadata.getProperty("cards", "").split(","));
		if ("trigger".equals(methodName)) {
			for (FormView child : new ArrayList<>(children)) {
				if (cards.contains(child.formId)) {
					CustomEventArgs e = new CustomEventArgs(child, "refreshFromGridContainer");
					child.request(() -> child.fire(plugin -> plugin.customEvent(e)));
				}
			}
		}
	}

	/** Calls an event on each plug-in of the request. */
	protected void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
			event.accept(plugin);
		}
	}

	/** The plug-ins of the form, as the metadata names them. */
	protected String pluginClassNames() {
		return metadata.getProperty("plugins", "");
	}

	/** One request: fresh plug-ins and controls, initialize and registerListener, then the action; within a request, the action alone. */
	protected void request(Runnable action) {
		if (inRequest) {
			action.run();
			return;
		}
		inRequest = true;
		plugins = new ArrayList<>();
		controls = new HashMap<>();
		try {
			for (String className : pluginClassNames().split(",")) {
				if (!className.trim().isEmpty()) {
					AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.trim()).newInstance();
					plugin.setView(this);
					plugins.add(plugin);
				}
			}
			fire(AbstractFormPlugin::initialize);
			fire(plugin -> plugin.registerListener(new EventObject(this)));
			action.run();
		} catch (KDBizException e) {
			messages.add(e.getMessage());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			inRequest = false;
		}
	}

	private static Control newControl(String className) {
		for (String pkg : CONTROL_PACKAGES) {
			try {
				return (Control) Class.forName(pkg + className).newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("no control class " + className);
	}
}
