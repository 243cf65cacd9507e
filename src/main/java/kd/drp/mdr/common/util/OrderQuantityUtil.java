/*
 * Finds the lot-size rule for an order line and caches the answer per page.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 订货批量规则（mdr_orderquantity_rule）：供货渠道（owner）对要货渠道（customer，空则对全部）的商品与单位，
 * 订货数量须为批量（qty）的倍数且不小于最小订货量（minqty）。
 */
public class OrderQuantityUtil {

	/**
	 * 适用的规则（键 qty 与 minqty），指定要货渠道的规则先于不指定的；没有规则时为 null。规则记在页面缓存中。
	 */
	public static Map<String, BigDecimal> getOrderQuantityRlue(Object owner, Object customer, Object warehouse, Object item, Object unit, Object assistAttrId,
			IPageCache pageCache) {
		// The key covers only owner, customer, item and unit; warehouse and assistAttrId do not
		// affect the lookup.
		String key = "orderquantity_" + owner + "_" + customer + "_" + item + "_" + unit;
		String cached = pageCache.get(key);
		if (cached == null) {
			QFilter filter = new QFilter("owner", "=", owner).and("item", "=", item).and("unit", "=", unit)
					.and(new QFilter("customer", "=", customer).or("customer", "=", null));
			DynamicObject rule = null;
			for (DynamicObject row : QueryServiceHelper.query("mdr_orderquantity_rule", "customer,qty,minqty", filter.toArray())) {
				// A row with a customer replaces whatever is held, and a general row is taken only
				// while nothing is held; e.g. general (qty 10) then specific (qty 5) keeps 5, and
				// specific then general also keeps 5.
				rule = rule == null || row.get("customer") != null ? row : rule;
			}
			// Storing an empty value when no rule exists lets later calls skip the query too and
			// return null.
			cached = rule == null ? "" : rule.get("qty") + "," + rule.get("minqty");
			pageCache.put(key, cached);
		}
		if (cached.isEmpty()) {
			return null;
		}
		Map<String, BigDecimal> quantity = new HashMap<>();
		quantity.put("qty", new BigDecimal(cached.split(",")[0]));
		quantity.put("minqty", new BigDecimal(cached.split(",")[1]));
		return quantity;
	}
}
