/*
 * Base for channel list plugins. When a subclass turns on isNeedCahceOwner, setFilter indexes the
 * list filters by property. If the owner filter is an equality, its value goes into the page cache
 * under CACHE_OWNER as text, and bills opened from this list read it there. The filter-panel
 * helpers query mdr_customer for the given owner ids and install name/id combo items on the
 * matching common filter column, optionally preselecting the user's default owner. The selection
 * helpers reject an empty selection and, in single mode, more than one row.
 */
package kd.drp.mdr.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.UserUtil;

/**
 * 渠道列表插件基类：过滤面板中的渠道选项，列表是否作为 F7 打开。
 */
public class MdrListPlugin extends AbstractListPlugin {

	/**
	 * 列表缓存的供货渠道在页面缓存中的键，单据由 MdrBillPlugin.SetOwnerFromCache 读取。
	 */
	public static final String CACHE_OWNER = "owner";

	/**
	 * Property path looked up among the list filters; subclasses point it elsewhere with
	 * setFilterOwnerName.
	 */
	private String filterOwnerName = "owner.id";

	/**
	 * 需要缓存渠道的列表（isNeedCahceOwner），把过滤条件中选定的单个渠道（渠道过滤字段，默认 owner.id，
	 * 见 setFilterOwnerName）存入页面缓存，供从本列表新增的单据使用。
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// filter2Map keys by property, so when two filters share the owner property only the later
		// one is checked.
		QFilter owner = filter2Map(e.getQFilters()).get(filterOwnerName);
		// Only an "=" filter is cached. An "in" filter or no owner filter leaves the cache
		// untouched, so an owner cached by an earlier filtering stays.
		if (isNeedCahceOwner() && owner != null && "=".equals(owner.getCP())) {
			// Stored as text, so owner id 1001 becomes "1001" and readers get a String rather than
			// a number.
			getPageCache().put(CACHE_OWNER, String.valueOf(owner.getValue()));
		}
	}

	/**
	 * 列表中渠道的过滤字段。
	 */
	public void setFilterOwnerName(String filterOwnerName) {
		this.filterOwnerName = filterOwnerName;
	}

	/**
	 * 列表的实体标识。
	 */
	public String getModelName() {
		return getListModel().getDataEntityType().getName();
	}

	/**
	 * 以这些参数打开表单，关闭时回调本插件。
	 */
	public void showForm(String formId, Map<String, Object> params, CloseCallBack callBack, ShowType showType) {
		MdrBasePlugin.showForm(getView(), formId, params, callBack, showType);
	}

	/**
	 * 是否缓存过滤条件中选定的供货渠道，由子类覆盖。
	 */
	protected boolean isNeedCahceOwner() {
		return false;
	}

	/**
	 * 按属性名索引的过滤条件。
	 */
	public Map<String, QFilter> filter2Map(List<QFilter> filters) {
		Map<String, QFilter> map = new HashMap<>();
		for (QFilter filter : filters) {
			// A later filter on the same property overwrites the earlier entry.
			map.put(filter.getProperty(), filter);
		}
		return map;
	}

	/**
	 * 当前用户所属的渠道。
	 */
	public List<Object> getOwnerIDs() {
		return UserUtil.getOwnerIDs();
	}

	/**
	 * 当前用户已授权的渠道。
	 */
	public Set<Object> getAuthoriedOwnerIDs() {
		return UserUtil.getAuthorizedOwnerIDs();
	}

	/**
	 * 列表中选中行的主键。
	 */
	protected Object[] getSelectIds() {
		return getListView().getSelectedRows().getPrimaryKeyValues();
	}

	/**
	 * 列表中选中行的主键：没有选中时提示选择；isSingle 时只能选一条。
	 */
	public Object[] getSelectedIds(boolean isSingle) {
		Object[] ids = getSelectIds();
		// The empty check runs first, so with isSingle and no rows the user is told to select a
		// record rather than to select only one.
		if (ids.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择一条记录！", "MdrListPlugin_0", "drp-mdr-formplugin"));
		}
		if (isSingle && ids.length > 1) {
			throw new KDBizException(ResManager.loadKDString("只能选择一条记录！", "MdrListPlugin_1", "drp-mdr-formplugin"));
		}
		return ids;
	}

	/**
	 * 操作是否成功。
	 */
	public boolean getOperationResult(AfterDoOperationEventArgs e) {
		return e.getOperationResult() != null && e.getOperationResult().isSuccess();
	}

	/**
	 * 给这些页签控件注册页签切换监听。
	 */
	public void addTabSelectListener(TabSelectListener listener, String... keys) {
		for (String key : keys) {
			Tab tab = getControl(key);
			tab.addTabSelectListener(listener);
		}
	}

	public IListView getListView() {
		return (IListView) getView();
	}

	/**
	 * 过滤面板中该字段的选项为当前用户所属的渠道。
	 */
	public void initOwnerFilterComboItem(FilterContainerInitArgs e, String fieldKey) {
		setOwnerComboItems(e, fieldKey, UserUtil.getOwnerIDs());
	}

	/**
	 * 过滤面板中该字段的选项为当前用户已授权的渠道。
	 */
	public void initAuthoriedOwnerFilterComboItem(FilterContainerInitArgs e, String fieldKey) {
		initAuthoriedOwnerFilterComboItem(e, fieldKey, false);
	}

	/**
	 * 同上；selectDefault 为 true 时，该过滤项默认选中当前用户的默认渠道。
	 */
	public void initAuthoriedOwnerFilterComboItem(FilterContainerInitArgs e, String fieldKey, boolean selectDefault) {
		// setOwnerComboItems returns null when no common filter column has this field name; the
		// check below then skips the default.
		CommonFilterColumn column = setOwnerComboItems(e, fieldKey, UserUtil.getAuthorizedOwnerIDs());
		Object defaultOwnerId = UserUtil.getDefaultOwnerID();
		if (selectDefault && column != null && defaultOwnerId != null) {
			// The default is the id as text, matching the combo item values built in
			// setOwnerComboItems.
			column.setDefaultValue(String.valueOf(defaultOwnerId));
		}
	}

	/**
	 * 列表是否作为 F7 选择打开。
	 */
	public boolean isLookup() {
		// The cast assumes the list was opened with a ListShowParameter.
		return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
	}

	private static CommonFilterColumn setOwnerComboItems(FilterContainerInitArgs e, String fieldKey, Collection<Object> ownerIds) {
		// Only common filter columns are searched; the first whose field name equals fieldKey gets
		// the items.
		for (FilterColumn column : e.getFilterContainerInitEvent().getCommonFilterColumns()) {
			if (fieldKey.equals(column.getFieldName())) {
				List<ComboItem> comboItems = new ArrayList<>();
				QFilter filter = new QFilter("id", "in", ownerIds);
				for (DynamicObject owner : QueryServiceHelper.query("mdr_customer", "id,name", filter.toArray())) {
					// Each item shows the channel name and uses the id as text for both its value
					// and its id, so a selected owner reaches the filter as an id string.
					ComboItem item = new ComboItem(new LocaleString(owner.getString("name")), String.valueOf(owner.get("id")));
					item.setId(item.getValue());
					comboItems.add(item);
				}
				((CommonFilterColumn) column).setComboItems(comboItems);
				return (CommonFilterColumn) column;
			}
		}
		// No matching column: nothing is changed and callers get null.
		return null;
	}
}
