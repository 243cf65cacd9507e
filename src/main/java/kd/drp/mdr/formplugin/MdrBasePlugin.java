/*
 * Base for channel edit forms. After the platform creates new data it calls the overridable
 * initDefaultValues hook. It also offers helpers for operation results, refresh, F7 filters and
 * clearing entries. The static showForm builds a FormShowParameter from a form id, show type,
 * custom params and close callback, and MdrListPlugin reuses it for lists.
 */
package kd.drp.mdr.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 渠道编辑表单插件基类：新建时调用 initDefaultValues 设置默认值。
 */
public class MdrBasePlugin extends MdrFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs after super so that subclass defaults are written onto the data the platform has
		// just created.
		initDefaultValues();
	}

	/**
	 * 新建时设置默认值，由子类覆盖。
	 */
	protected void initDefaultValues() {
	}

	/**
	 * 操作是否成功。
	 */
	public boolean getOperationResult(AfterDoOperationEventArgs e) {
		// A missing operation result counts as failure instead of throwing a NullPointerException.
		return e.getOperationResult() != null && e.getOperationResult().isSuccess();
	}

	/**
	 * 从数据库重新加载单据。
	 */
	public void reLoadPage() {
		getView().invokeOperation("refresh");
	}

	/**
	 * 字段的 F7 始终按此过滤。
	 */
	public void setF7Filter(String key, QFilter filter) {
		// The control is assigned to BasedataEdit, so the key must name a basedata field or a
		// ClassCastException follows.
		BasedataEdit edit = getControl(key);
		edit.setQFilter(filter);
	}

	/**
	 * F7 以不带树的列表打开。
	 */
	public void setNoTreeF7(BeforeF7SelectEvent e) {
		e.getFormShowParameter().setFormId("bos_listf7");
	}

	/**
	 * 清空分录。
	 */
	public void clearTB(String entryKey) {
		getModel().deleteEntryData(entryKey);
	}

	/**
	 * 字段值的文本；没有值时为 null。
	 */
	public String getStringValue(String key) {
		Object value = getValue(key);
		return value == null ? null : value.toString();
	}

	/**
	 * 以这些参数打开表单，关闭时回调本插件。
	 */
	public void showForm(String formId, Map<String, Object> params, CloseCallBack callBack, ShowType showType) {
		showForm(getView(), formId, params, callBack, showType);
	}

	static void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack callBack, ShowType showType) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(showType);
		// Every params entry becomes a custom parameter, so params must not be null.
		params.forEach(parameter::setCustomParam);
		parameter.setCloseCallBack(callBack);
		view.showForm(parameter);
	}
}
