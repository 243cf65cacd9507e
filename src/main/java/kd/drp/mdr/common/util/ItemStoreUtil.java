package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
}
