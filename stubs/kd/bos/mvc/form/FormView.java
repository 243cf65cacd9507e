// Stand-in of the form platform: an open form, and the host's side of it. Like a stateless
// server, the host builds fresh plug-ins and controls for each request (the opening and every
// user action); the model, what the controls show and the forms opened from it live with the page.
// The user's actions (open, setValue, click, f7) are its public methods.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.list." };

	private final FormShowParameter parameter;
	private final String formId;
	private final Properties metadata;
	private final FormView parent;
	private final FormDataModel model;
	private final List<FormView> children = new ArrayList<>();
	private final Map<String, Map<String, Object>> clientValues = new HashMap<>();
	private final List<String> clientCalls = new ArrayList<>();
	private List<AbstractFormPlugin> plugins = new ArrayList<>();
	private Map<String, Control> controls = new HashMap<>();

	private FormView(FormShowParameter parameter, FormView parent) {
		this.parameter = parameter;
		this.formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
		this.metadata = EntityMetadataCache.getMetadata(formId);
		this.parent = parent;
		this.model = new FormDataModel(this, EntityMetadataCache.getDataEntityType(formId));
	}

	/** Opens a form as the user does: its plug-ins' events run in the platform's order; a home page then opens its cards. */
	public static FormView open(FormShowParameter parameter) {
		return open(parameter, null);
	}

	private static FormView open(FormShowParameter parameter, FormView parent) {
		FormView view = new FormView(parameter, parent);
		Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
		view.request(() -> {
			view.fire(plugin -> plugin.preOpenForm(new PreOpenFormEventArgs(parameter)));
			if (pkId == null) {
				view.fire(plugin -> plugin.createNewData(new BizDataEventArgs(view)));
				view.model.createNewData();
				view.fire(plugin -> plugin.afterCreateNewData(new EventObject(view)));
			} else {
				view.model.load(pkId);
			}
			view.fire(plugin -> plugin.afterBindData(new EventObject(view)));
			for (String item : view.metadata.getProperty("controls", "").split(",")) {
				String[] parts = item.trim().split(":");
				if (parts.length > 2 && BillList.class.getSimpleName().equals(parts[1])) {
					view.loadList(view.getControl(parts[0]), parts[2]);
				}
			}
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

	/** A list on the form shows the entity's records that its data provider's filters let through. */
	private void loadList(BillList list, String entityName) {
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(list);
		list.getListeners(CreateListDataProviderListener.class).forEach(listener -> listener.createListDataProvider(args));
		ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
		QFilter[] filters = provider.getQFilters().toArray(new QFilter[0]);
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : DB.loadAll(EntityMetadataCache.getDataEntityType(entityName))) {
			if (QFilter.testAll(filters, row)) {
				rows.add(row);
			}
		}
		setClientValue(list.getKey(), "rows", rows);
	}

	/** The user sets a field's value. */
	public void setValue(String key, Object value) {
		request(() -> model.setValue(key, value));
	}

	/** The user clicks a control. */
	public void click(String key) {
		request(() -> {
			Control control = getControl(key);
			control.getListeners(ClickListener.class).forEach(listener -> listener.click(new EventObject(control)));
		});
	}

	/** The user opens a basedata field's F7: the rows it offers, as the plug-ins' filters decide them. */
	public List<DynamicObject> f7(String key) {
		List<DynamicObject> offered = new ArrayList<>();
		request(() -> {
			BasedataEdit edit = getControl(key);
			DynamicProperty property = model.getDataEntityType().getProperty(key);
			BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property);
			edit.getListeners(BeforeF7SelectListener.class).forEach(listener -> listener.beforeF7Select(e));
			QFilter[] filters = e.getCustomQFilters().toArray(new QFilter[0]);
			for (DynamicObject row : DB.loadAll(EntityMetadataCache.getDataEntityType(property.getRefEntity()))) {
				if (QFilter.testAll(filters, row)) {
					offered.add(row);
				}
			}
		});
		return offered;
	}

	/** The user clicks the hyperlink of a list's row: the row takes the focus. */
	public void hyperLinkClick(String key, Object pk) {
		setClientValue(key, "focus", pk);
		request(() -> {
			BillList list = getControl(key);
			list.getListeners(HyperLinkClickListener.class).forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(list)));
		});
	}

	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	public String getFormId() {
		return formId;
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

	/** What a control shows (its "text", whether it is "visible"), as the plug-ins set it. */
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

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key.toLowerCase());
		if (control == null) {
			String className = null;
			for (String item : metadata.getProperty("controls", "").split(",")) {
				String[] parts = item.trim().split(":");
				className = parts[0].equalsIgnoreCase(key) ? parts[1] : className;
			}
			DynamicProperty property = model.getDataEntityType().getProperty(key);
			if (className == null && property != null && property.isRef()) {
				className = BasedataEdit.class.getSimpleName();
			}
			control = className == null ? null : newControl(className);
			if (control != null) {
				control.setKey(key);
				control.setView(this);
				controls.put(key.toLowerCase(), control);
			}
		}
		return (T) control;
	}

	@Override
	public IDataModel getModel() {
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
		children.add(open(parameter, this));
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			setClientValue(key, "visible", visible);
		}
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

	void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
			event.accept(plugin);
		}
	}

	/** One request: fresh plug-ins and controls, initialize and registerListener, then the action. */
	private void request(Runnable action) {
		List<AbstractFormPlugin> outerPlugins = plugins;
		Map<String, Control> outerControls = controls;
		plugins = new ArrayList<>();
		controls = new HashMap<>();
		try {
			for (String className : metadata.getProperty("plugins", "").split(",")) {
				if (!className.trim().isEmpty()) {
					AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.trim()).newInstance();
					plugin.setView(this);
					plugins.add(plugin);
				}
			}
			fire(AbstractFormPlugin::initialize);
			fire(plugin -> plugin.registerListener(new EventObject(this)));
			action.run();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			plugins = outerPlugins;
			controls = outerControls;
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
