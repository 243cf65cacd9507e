package kd.drp.mdr.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 渠道表单插件基类：F7 监听与基础资料取值的公共方法；它自身即可作为控件的点击监听。
 */
public class MdrFormPlugin extends AbstractFormPlugin implements ClickListener {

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
	 * 基础资料字段当前值的主键；没有值时为 null。
	 */
	public Object getF7PKValue(String key) {
		DynamicObject value = (DynamicObject) getModel().getValue(key);
		return value == null ? null : value.getPkValue();
	}
}
