package kd.drp.mdr.common.util;

import kd.bos.orm.query.QFilter;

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
}
