package kd.drp.mdr.formplugin;

import java.util.EventObject;

/**
 * 渠道编辑表单插件基类：新建时调用 initDefaultValues 设置默认值。
 */
public class MdrBasePlugin extends MdrFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initDefaultValues();
	}

	/**
	 * 新建时设置默认值，由子类覆盖。
	 */
	protected void initDefaultValues() {
	}
}
