/*
 * Base bill plugin. Each field change is forwarded to propertyChanged(e, key) with the property's
 * name. SetOwnerFromCache fills the owner field from the page cache of the parent view, which
 * MdrListPlugin writes.
 */
package kd.drp.mdr.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * 渠道单据插件基类：单据的供货渠道（owner）、状态与操作结果的公共方法。
 */
public class MdrBillPlugin extends MdrBasePlugin {

	/**
	 * 字段值改变时按字段名分发给 propertyChanged(e, key)。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		propertyChanged(e, e.getProperty().getName());
	}

	/**
	 * 字段值改变，由子类按字段名处理。
	 */
	public void propertyChanged(PropertyChangedArgs e, String key) {
	}

	/**
	 * 从打开本单的列表所缓存的渠道（见 MdrListPlugin.isNeedCahceOwner）设置供货渠道；
	 * 没有缓存时用传入的渠道，传入 null 则不变。
	 */
	public void SetOwnerFromCache(Object ownerId) {
		IFormView parent = getView().getParentView();
		// The cached value is the owner id as text and wins over the passed id. Without a parent
		// view or a cached value, the passed id is used.
		String cached = parent == null ? null : parent.getPageCache().get(MdrListPlugin.CACHE_OWNER);
		Object owner = cached != null ? cached : ownerId;
		if (owner != null) {
			setOwnerF7Value(owner);
		}
	}

	/**
	 * 单据主键。
	 */
	public Object getId() {
		return getModel().getDataEntity().getPkValue();
	}

}
