/*
 * Builds an id filter on items from the sale-control rows of one customer and owner. Results are
 * cached in the page cache as a comma-separated id string, so later calls in the same page skip
 * the query.
 */
package kd.drp.mdr.common.itemcontrol;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品销售控制（mdr_item_salecontrol）：供货渠道（customer）向要货渠道（owner，空则向其全部客户）可销售的商品。
 */
public class ItemSaleControlUtil {

	/**
	 * 商品（mdr_item_info）的过滤条件：该渠道对可向其要货的商品；结果记在页面缓存中。
	 */
	public static QFilter getItemFilterUsePageCache(Object customerId, Object ownerId, IPageCache pageCache) {
		// The key includes both ids, so each customer-owner pair caches its own list; a null id
		// appears as the text null.
		String key = "itemsalecontrol_" + customerId + "_" + ownerId;
		String cached = pageCache.get(key);
		List<Object> itemIds = new ArrayList<>();
		if (cached == null) {
			// Matches rules for this customer that name either this owner or no owner.
			QFilter filter = new QFilter("customer", "=", customerId).and(new QFilter("owner", "=", ownerId).or("owner", "=", null));
			for (DynamicObject row : QueryServiceHelper.query("mdr_item_salecontrol", "item", filter.toArray())) {
				itemIds.add(row.get("item"));
			}
			// The list is stored as comma-separated text, so [1, 2] becomes 1,2. An empty result
			// becomes an empty string, which reads back as no ids.
			pageCache.put(key, itemIds.toString().replaceAll("[\\[\\] ]", ""));
		} else {
			for (String id : cached.split(",")) {
				if (!id.isEmpty()) {
					// Cached ids are parsed back as Long values.
					itemIds.add(Long.valueOf(id));
				}
			}
		}
		return new QFilter("id", "in", itemIds);
	}
}
