/*
 * Looks up warehouse ids in two ways. The rule lookups read the warehouse column of
 * mdr_warehouse_rule rows that match both owner and customer, and can narrow the match to one item
 * while still counting rules with an empty item. They drop duplicates and keep query order.
 * queryWarehouse instead lists the bd_warehouse ids whose customer is the channel. getWarehouse
 * picks the first id from the item lookup.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库规则（mdr_warehouse_rule）：供货渠道（owner）给要货渠道（customer）的商品（item，空则全部商品）发货的仓库（warehouse）。
 */
public class WarehouseRuleUtil {

	/**
	 * 仓库规则给该供货渠道与要货渠道的仓库。
	 */
	public static List<Object> getWarehouseList(Object owner, Object customer) {
		return queryRuleWarehouse(new QFilter("owner", "=", owner).and("customer", "=", customer));
	}

	/**
	 * 仓库规则给该供货渠道与要货渠道该商品的仓库（含不指定商品的规则）。
	 */
	public static List<Object> getWarehouseList(Object owner, Object customer, Object itemId) {
		// The item test is wrapped in its own filter so that its OR covers only the item. A row
		// passes when its item equals itemId or is empty, and owner and customer must still match.
		QFilter filter = new QFilter("owner", "=", owner).and("customer", "=", customer)
				.and(new QFilter("item", "=", itemId).or("item", "=", null));
		return queryRuleWarehouse(filter);
	}

	/**
	 * 商品行的默认仓库：该商品规则仓库中的第一个；没有时为 null。
	 */
	public static Object getWarehouse(Object owner, Object customer, Object itemId) {
		List<Object> ids = getWarehouseList(owner, customer, itemId);
		// The default is simply the first id in the order the query returned. Nothing here sorts
		// the rules, so an item rule does not outrank an all-item rule.
		return ids.isEmpty() ? null : ids.get(0);
	}

	/**
	 * 渠道自己的仓库（bd_warehouse 的 customer 为该渠道）。
	 */
	public static List<Object> queryWarehouse(Object channelId) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", new QFilter("customer", "=", channelId).toArray())) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	private static List<Object> queryRuleWarehouse(QFilter filter) {
		// LinkedHashSet keeps one copy of a warehouse named by several rules in first-seen order.
		// For example, an item rule and an all-item rule that both give the same warehouse produce
		// one id.
		Set<Object> ids = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("mdr_warehouse_rule", "warehouse", filter.toArray())) {
			ids.add(row.get("warehouse"));
		}
		return new ArrayList<>(ids);
	}
}
