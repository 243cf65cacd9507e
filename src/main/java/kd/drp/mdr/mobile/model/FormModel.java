/*
 * Holds what is needed to open one mobile page, and opens it floating from a given plugin. Custom
 * params are copied first, then caption, pagetype and showtitle are set. The close callback goes
 * to the plugin with the form id as its action id.
 */
package kd.drp.mdr.mobile.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 要打开的移动端页面：页面标识、标题、页面类型与参数；打开后关闭时回调以页面标识命名。
 */
public class FormModel {

	private final String formId;
	private final String caption;
	private final String pageType;
	private final Boolean showTitle;
	private Map<String, Object> customParams = new HashMap<>();

	public FormModel(String formId, String caption, String pageType) {
		this(formId, caption, pageType, Boolean.FALSE);
	}

	/**
	 * showTitle：页面是否显示标题栏。
	 */
	public FormModel(String formId, String caption, String pageType, Boolean showTitle) {
		this.formId = formId;
		this.caption = caption;
		this.pageType = pageType;
		this.showTitle = showTitle;
	}

	public FormModel addCustomParam(String key, Object value) {
		customParams.put(key, value);
		return this;
	}

	/**
	 * Keeps the given map itself rather than a copy, so later addCustomParam calls write into the
	 * caller's map. A null map makes showPage fail.
	 */
	public FormModel setCustomParam(Map<String, Object> customParams) {
		this.customParams = customParams;
		return this;
	}

	/**
	 * 从该插件的页面浮动打开；页面类型、标题与是否显示标题栏作为参数 pagetype、caption、showtitle 传入。
	 */
	public void showPage(AbstractFormPlugin plugin) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		// Custom params go in first, so any entry named caption, pagetype or showtitle is
		// overwritten by the fields below.
		customParams.forEach(parameter::setCustomParam);
		parameter.setCustomParam("caption", caption);
		parameter.setCustomParam("pagetype", pageType);
		parameter.setCustomParam("showtitle", showTitle);
		// The form id doubles as the callback's action id, letting the plugin tell which page has
		// closed.
		parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
		plugin.getView().showForm(parameter);
	}
}
