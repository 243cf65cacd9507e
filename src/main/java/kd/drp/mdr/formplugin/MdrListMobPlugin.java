/*
 * Mobile list base that exposes its view as an IListView and opens mobile forms. It fills a
 * MobileFormShowParameter with the form id, show type, every params entry and the close callback,
 * then shows it.
 */
package kd.drp.mdr.formplugin;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 渠道移动端列表插件基类。
 */
public class MdrListMobPlugin extends AbstractListPlugin {

	public IListView getListView() {
		// The cast holds only while this plugin is attached to a list view.
		return (IListView) getView();
	}

	/**
	 * 以这些参数打开移动端表单，关闭时回调本插件。
	 */
	public void showForm(String formId, Map<String, Object> params, CloseCallBack callBack, ShowType showType) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(showType);
		params.forEach(parameter::setCustomParam);
		parameter.setCloseCallBack(callBack);
		getView().showForm(parameter);
	}
}
