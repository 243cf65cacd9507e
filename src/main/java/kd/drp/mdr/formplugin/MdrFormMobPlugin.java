package kd.drp.mdr.formplugin;

import kd.bos.bill.OperationStatus;

/**
 * 渠道移动端表单插件基类。
 */
public class MdrFormMobPlugin extends MdrFormPlugin {

	/**
	 * 打开页面时传入的参数。
	 */
	public Object getParameter(String key) {
		return getView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 是否只查看。
	 */
	public boolean isView() {
		return OperationStatus.VIEW == getView().getStatus();
	}
}
