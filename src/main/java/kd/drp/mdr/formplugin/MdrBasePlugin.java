package kd.drp.mdr.formplugin;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 渠道编辑表单插件基类：新建时调用 initDefaultValues 设置默认值，并提供 F7 监听、字段赋值与锁定的公共方法。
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

	/**
	 * 给这些基础资料字段注册 F7 选择前的监听。
	 */
	public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			BasedataEdit edit = getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	/**
	 * 设置客户字段。
	 */
	public void setCustomerF7Value(Object customerId) {
		setValue("customer", customerId);
	}

	/**
	 * 锁定这些字段。
	 */
	public void setUnEnable(String... keys) {
		getView().setEnable(Boolean.FALSE, keys);
	}

	public void setValue(String key, Object value) {
		getModel().setValue(key, value);
	}

	public Object getValue(String key) {
		return getModel().getValue(key);
	}
}
