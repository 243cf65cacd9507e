/*
 * Reads channel stock keyed by item, unit, attribute and warehouse. The single lookup matches all
 * five keys and falls back to an unsaved new record so callers can skip a null check; the batch
 * lookup runs one query for all items found in a set of entry rows.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道的商品库存（mdr_item_store）：每行一个渠道、商品、单位、辅助属性与仓库的库存量（qty）与已下单量（orderqty）。
 */
public class ItemStoreUtil {

	/**
	 * 该渠道该商品（单位、辅助属性、仓库）的库存；没有库存记录时为库存量与已下单量都为 0 的新记录。
	 */
	public static DynamicObject queryItemStore(Object ownerId, Object itemId, Object unitId, Object assistattrId, Object wareHouseId) {
		QFilter filter = new QFilter("owner", "=", ownerId).and("item", "=", itemId).and("unit", "=", unitId).and("assistattr", "=", assistattrId)
				.and("warehouse", "=", wareHouseId);
		DynamicObject store = BusinessDataServiceHelper.loadSingle("mdr_item_store", "qty,orderqty", filter.toArray());
		return store != null ? store : BusinessDataServiceHelper.newDynamicObject("mdr_item_store");
	}

	/**
	 * 该渠道在这些分录行商品上的库存记录：item_id、measureunit_id、assistattr_id、warehouse_id 与 qty、orderqty。
	 */
	public static List<DynamicObject> queryItemStoreBatch(Object ownerId, DynamicObjectCollection rows) {
		Set<Object> itemIds = new LinkedHashSet<>();
		for (DynamicObject row : rows) {
			itemIds.add(row.get("item_id"));
		}
		QFilter filter = new QFilter("owner", "=", ownerId).and("item", "in", itemIds);
		// Rows cover every unit, attribute and warehouse of each item, so callers must match them
		// to entries themselves; the aliases give them the same key names as the entry rows, e.g.
		// item_id.
		return new ArrayList<>(QueryServiceHelper.query("mdr_item_store",
				"item.id as item_id,unit.id as measureunit_id,assistattr.id as assistattr_id,warehouse.id as warehouse_id,qty,orderqty", filter.toArray()));
	}
}
