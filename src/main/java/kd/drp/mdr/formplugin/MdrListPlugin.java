package kd.drp.mdr.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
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
	 * 过滤面板中该字段的选项为当前用户所属的渠道。
	 */
	public void initOwnerFilterComboItem(FilterContainerInitArgs e, String fieldKey) {
		setOwnerComboItems(e, fieldKey, UserUtil.getOwnerIDs());
	}

	/**
	 * 过滤面板中该字段的选项为当前用户已授权的渠道。
	 */
	public void initAuthoriedOwnerFilterComboItem(FilterContainerInitArgs e, String fieldKey) {
		setOwnerComboItems(e, fieldKey, UserUtil.getAuthorizedOwnerIDs());
	}

	/**
	 * 列表是否作为 F7 选择打开。
	 */
	public boolean isLookup() {
		return ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
	}

	private static void setOwnerComboItems(FilterContainerInitArgs e, String fieldKey, Collection<Object> ownerIds) {
		for (FilterColumn column : e.getFilterContainerInitEvent().getCommonFilterColumns()) {
			if (fieldKey.equals(column.getFieldName())) {
				List<ComboItem> comboItems = new ArrayList<>();
				QFilter filter = new QFilter("id", "in", ownerIds);
				for (DynamicObject owner : QueryServiceHelper.query("mdr_customer", "id,name", filter.toArray())) {
					ComboItem item = new ComboItem(new LocaleString(owner.getString("name")), String.valueOf(owner.get("id")));
					item.setId(item.getValue());
					comboItems.add(item);
				}
				((CommonFilterColumn) column).setComboItems(comboItems);
			}
		}
	}
}
