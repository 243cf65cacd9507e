/*
 * Builds the option lists for order and item reviews by passing a type, a use and a scope filter
 * to one shared query. The Tags methods ask for type A and the Labels methods for type B; the
 * owner versions use A and filter by channel, while the item versions use B and also accept rows
 * with no item, so general entries show for every item. Each result is a list of id and name maps
 * in query order.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评价内容（mdr_evaluate_content）：评价项（type A，按星级打分）与评价标签（type B，可勾选），用于订单评价（usefor A，
 * 属于某个渠道 owner）或商品评价（usefor B，属于某个商品 item，空则用于全部商品）；只取启用的。
 */
public class EvaluateUtil {

	public static List<Map<String, Object>> getEvaluateTagsByOwnerId(Object ownerId) {
		return contents("A", "A", new QFilter("owner", "=", ownerId));
	}

	public static List<Map<String, Object>> getEvaluateLabelsByOwnerId(Object ownerId) {
		return contents("B", "A", new QFilter("owner", "=", ownerId));
	}

	public static List<Map<String, Object>> getEvaluateTagsByItemId(Object itemId) {
		return contents("A", "B", new QFilter("item", "=", itemId).or("item", "=", null));
	}

	public static List<Map<String, Object>> getEvaluateLabelsByItemId(Object itemId) {
		return contents("B", "B", new QFilter("item", "=", itemId).or("item", "=", null));
	}

	/**
	 * 订单行的商品评价（mdr_item_evaluate）；没有时为 null。
	 */
	public static Object getItemEvaluateIDByEntryId(Object orderEntryId) {
		// The entry id is turned into text before it is compared with orderentryid.
		DynamicObject evaluate = QueryServiceHelper.queryOne("mdr_item_evaluate", "id", new QFilter("orderentryid", "=", String.valueOf(orderEntryId)).toArray());
		return evaluate == null ? null : evaluate.get("id");
	}

	/**
	 * 每项的 id 与 name。
	 */
	private static List<Map<String, Object>> contents(String type, String useFor, QFilter scope) {
		// Only enabled rows are kept, and the caller's scope is added with and.
		QFilter filter = new QFilter("type", "=", type).and("usefor", "=", useFor).and("enable", "=", "1").and(scope);
		List<Map<String, Object>> contents = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("mdr_evaluate_content", "id,name", filter.toArray())) {
			Map<String, Object> content = new HashMap<>();
			content.put("id", row.get("id"));
			content.put("name", row.get("name"));
			contents.add(content);
		}
		return contents;
	}
}
