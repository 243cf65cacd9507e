package kd.drp.mdr.formplugin;

import java.util.EventObject;


/**
 * 渠道编辑表单插件基类：新建时调用 initDefaultValues 设置默认值，并提供字段取值、赋值与锁定的公共方法。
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
