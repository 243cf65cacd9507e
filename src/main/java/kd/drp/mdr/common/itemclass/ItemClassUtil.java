/*
 * Reads an item's class and walks up the parent links of the item class table, one query per
 * level.
 */
package kd.drp.mdr.common.itemclass;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品分类（mdr_item_class）的公共方法。
 */
public class ItemClassUtil {

	/**
	 * 商品所属分类的路径：从商品（mdr_item_info）自身的分类起，逐级取上级分类，最后一个为一级分类。
	 */
	public static List<Object> queryClassList(long itemId) {
		List<Object> classIds = new ArrayList<>();
		DynamicObject item = QueryServiceHelper.queryOne("mdr_item_info", "itemclass", new QFilter("id", "=", itemId).toArray());
		Object classId = item == null ? null : item.get("itemclass");
		// The walk stops at a class already seen, so a cycle in the parent links ends it instead
		// of looping. An unknown item yields an empty list.
		while (classId != null && !classIds.contains(classId)) {
			classIds.add(classId);
			DynamicObject itemClass = QueryServiceHelper.queryOne("mdr_item_class", "parent", new QFilter("id", "=", classId).toArray());
			classId = itemClass == null ? null : itemClass.get("parent");
		}
		return classIds;
	}
}
