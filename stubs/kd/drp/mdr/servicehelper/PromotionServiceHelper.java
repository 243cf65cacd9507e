// Stand-in of the promotion engine behind the product's promotion service: it answers from the
// promotion policies stored (dpm_promotion_policy: a supplying channel, owner; a buying channel,
// customer, empty for all; a type; a start and end time; enabled; entry itementry: the items it
// covers, none for all items) and keeps each answer under its cache key until it is removed.
package kd.drp.mdr.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;

public class PromotionServiceHelper {

	private static final Map<String, Set<UsablePromotionResult>> CONTEXTS = new HashMap<>();

	/**
	 * The enabled policies of these types in force now that the supplier gives the buyer; kept
	 * under the cache key. forOrder is false when no order is matched (as on item picking); the
	 * answer is the same.
	 */
	public static synchronized Set<UsablePromotionResult> matchAndExecutePromotion(String cacheKey, Object supplierId, Object buyerId, boolean forOrder,
			String[] types) {
		Date now = new Date();
		QFilter filter = new QFilter("owner", "=", supplierId).and(new QFilter("customer", "=", buyerId).or("customer", "=", null))
				.and("enable", "=", "1").and("type", "in", Arrays.asList(types)).and("starttime", "<=", now).and("endtime", ">=", now);
		Set<UsablePromotionResult> usable = new LinkedHashSet<>();
		for (DynamicObject policy : BusinessDataServiceHelper.load("dpm_promotion_policy", "id", filter.toArray())) {
			Set<DetailItemInfo> items = null;
			for (DynamicObject row : policy.getDynamicObjectCollection("itementry")) {
				items = items == null ? new LinkedHashSet<>() : items;
				items.add(new DetailItemInfo(row.get("item_id"), null, null));
			}
			usable.add(new UsablePromotionResult(policy.getString("name"), policy.getDate("starttime"), policy.getDate("endtime"), items));
		}
		CONTEXTS.put(cacheKey, usable);
		return usable;
	}

	/** The answer kept under the cache key; null where there is none. */
	public static synchronized Set<UsablePromotionResult> getUsablePromotionResult(String cacheKey) {
		return CONTEXTS.get(cacheKey);
	}

	public static synchronized void removePromotionContextFromCache(String cacheKey) {
		if (cacheKey != null) {
			CONTEXTS.remove(cacheKey);
		}
	}
}
