/*
 * Restricts attribute choices to one item's values; getDefaultAttr reuses that filter and loads
 * one matching row holding just its id, or null when the item has none.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商品的辅助属性值（mdr_item_attrvalue，属于某个商品 item）。
 */
public class ItemAttrUtil {

	/**
	 * 辅助属性 F7 的过滤条件：该商品的辅助属性值。
	 */
	public static QFilter getAttrFilter(Object itemId) {
		return new QFilter("item", "=", itemId);
	}

	/**
	 * 商品的默认辅助属性值：它的第一个；没有时为 null。
	 */
	public static DynamicObject getDefaultAttr(Object itemId) {
		return BusinessDataServiceHelper.loadSingle("mdr_item_attrvalue", "id", getAttrFilter(itemId).toArray());
	}
}
