// Stand-in of the promotion engine behind the product's promotion service. It answers from the
// stored promotion policies (dpm_promotion_policy: a supplying channel, owner; a buying channel,
// customer, empty for all; a type; a start and end time; enabled; entry itementry: the items it
// covers, none for all items; entry resultentry: what it gives, in alternative groups by
// groupnumber, each row of a kind, resulttype, giving pricecut off the unit price of each row
// covered, ordercut off the order, and a gift of presentqty of present in presentunit) and keeps
// each answer under its cache key until it is removed or replaced.
// match() turns an order's covered rows into executions (dpm_execution, one a result group of a
// policy, the first group used), storing a dpm_result_relation for each result row it uses (the
// row's kind, which the executions point at). validateLimitRule() checks the stored limits
// (dpm_limit: an item's limitqty less usedqty that the owner lets the customer order, in force on
// the order date; entry policy: the policies it is tied to) against the order's quantities of the
// item. getPromotionResult(orderId) reads the order's promotioncachekey (dpa_purorder).
package kd.drp.mdr.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;

public class PromotionServiceHelper {

	private static final Map<String, Set<UsablePromotionResult>> CONTEXTS = new HashMap<>();
	private static final Map<String, PromotionApiResult> RESULTS = new HashMap<>();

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

	/**
	 * Matches the order's rows (gift rows left out) against the enabled policies in force on the
	 * order date that the owner gives the customer; each policy covering a row gives an execution a
	 * result group, the first used. The result is kept under the cache key, replacing what was there.
	 */
	public static synchronized PromotionApiResult match(String cacheKey, PromotionOrder order) {
		QFilter filter = new QFilter("owner", "=", order.getOwnerId())
				.and(new QFilter("customer", "=", order.getCustomerId()).or("customer", "=", null)).and("enable", "=", "1")
				.and("starttime", "<=", order.getOrderDate()).and("endtime", ">=", order.getOrderDate());
		List<DynamicObject> executions = new ArrayList<>();
		for (DynamicObject policy : BusinessDataServiceHelper.load("dpm_promotion_policy", "id", filter.toArray())) {
			Set<Object> items = new HashSet<>();
			policy.getDynamicObjectCollection("itementry").forEach(row -> items.add(row.get("item_id")));
			List<DynamicObject> covered = new ArrayList<>();
			StringJoiner sources = new StringJoiner(",");
			for (DynamicObject row : order.getRows()) {
				if (!row.getBoolean("ispresent") && (items.isEmpty() || items.contains(row.get("item_id")))) {
					covered.add(row);
					sources.add(row.getPkValue().toString());
				}
			}
			if (covered.isEmpty()) {
				continue;
			}
			Map<String, DynamicObject> groups = new TreeMap<>();
			for (DynamicObject result : policy.getDynamicObjectCollection("resultentry")) {
				DynamicObject execution = groups.computeIfAbsent(result.getString("groupnumber"), group -> {
					DynamicObject one = BusinessDataServiceHelper.newDynamicObject("dpm_execution");
					one.set("id", DB.genLongId("dpm_execution"));
					one.set("policy", policy);
					one.set("groupnumber", group);
					return one;
				});
				Object resultId = resultRelation(policy, result);
				if (result.getBigDecimal("pricecut").signum() > 0) {
					for (DynamicObject row : covered) {
						addEffect(execution, "pricediff", row.getPkValue(), row.getPkValue().toString(), resultId).set("pricediff",
								result.getBigDecimal("pricecut").negate());
					}
				}
				if (result.getBigDecimal("ordercut").signum() > 0) {
					addEffect(execution, "orderdiff", null, sources.toString(), resultId).set("amountdiff", result.getBigDecimal("ordercut").negate());
				}
				if (result.get("present_id") != null) {
					DynamicObject gift = addEffect(execution, "addpresent", DB.genLongId("dpa_purorder"), sources.toString(), resultId);
					gift.set("item", result.get("present"));
					gift.set("unit", result.get("presentunit"));
					gift.set("qty", result.get("presentqty"));
				}
			}
			for (DynamicObject execution : groups.values()) {
				execution.set("isused", execution == groups.values().iterator().next());
				executions.add(execution);
			}
		}
		PromotionApiResult result = new PromotionApiResult(cacheKey, executions);
		RESULTS.put(cacheKey, result);
		return result;
	}

	/** The stored dpm_result_relation of a policy's result row, made where there is none; its pk. */
	private static Object resultRelation(DynamicObject policy, DynamicObject result) {
		DynamicObject relation = BusinessDataServiceHelper.loadSingle("dpm_result_relation", "id",
				new QFilter("resultentryid", "=", result.getPkValue()).toArray());
		if (relation == null) {
			relation = BusinessDataServiceHelper.newDynamicObject("dpm_result_relation");
			relation.set("policy", policy.getPkValue());
			relation.set("resultentryid", result.getPkValue());
		}
		relation.set("resulttype", result.get("resulttype_id"));
		SaveServiceHelper.save(new DynamicObject[] { relation });
		return relation.getPkValue();
	}

	private static DynamicObject addEffect(DynamicObject execution, String type, Object entryId, String sourceEntryIds, Object resultId) {
		DynamicObject effect = execution.getDynamicObjectCollection("entryentity").addNew();
		effect.set("type", type);
		effect.set("entryid", entryId);
		effect.set("sourceentryids", sourceEntryIds);
		effect.set("resultid", resultId);
		return effect;
	}

	/** The result kept under the cache key, or an empty one under that key. */
	public static synchronized PromotionApiResult getPromotionResult(String cacheKey) {
		PromotionApiResult result = RESULTS.get(cacheKey);
		return result == null ? new PromotionApiResult(cacheKey, null) : result;
	}

	/** The result kept under the cache key of the stored order (dpa_purorder). */
	public static PromotionApiResult getPromotionResult(Long orderId) {
		DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "dpa_purorder", "promotioncachekey");
		return getPromotionResult(order == null ? null : order.getString("promotioncachekey"));
	}

	/** Drops the executions of these policies from the result kept under the cache key. */
	public static synchronized void removeContextFromPolicy(String cacheKey, Set<Object> policyIds) {
		getPromotionResult(cacheKey).getExecutions().removeIf(execution -> policyIds.contains(execution.get("policy_id")));
	}

	/**
	 * Checks the limits of the order's items that the owner gives the customer, in force on the
	 * order date, against the quantities of the order's rows of each item (gift rows too). occupy
	 * asks the engine to take the quantities from the limits; the stand-in never does.
	 */
	public static LimitResult validateLimitRule(PromotionOrder order, boolean occupy) {
		Map<Object, BigDecimal> qtys = new HashMap<>();
		order.getRows().forEach(row -> qtys.merge(row.get("item_id"), row.getBigDecimal("qty"), BigDecimal::add));
		QFilter filter = new QFilter("owner", "=", order.getOwnerId())
				.and(new QFilter("customer", "=", order.getCustomerId()).or("customer", "=", null)).and("item", "in", qtys.keySet())
				.and("starttime", "<=", order.getOrderDate()).and("endtime", ">=", order.getOrderDate());
		Map<Object, LimitResultEntry> entries = new LinkedHashMap<>();
		for (DynamicObject limit : BusinessDataServiceHelper.load("dpm_limit", "id", filter.toArray())) {
			BigDecimal left = limit.getBigDecimal("limitqty").subtract(limit.getBigDecimal("usedqty"));
			entries.put(limit.getPkValue(), new LimitResultEntry(limit.getPkValue(), limit.getDynamicObject("item").getString("name"), left,
					qtys.get(limit.get("item_id")).compareTo(left) <= 0, !limit.getDynamicObjectCollection("policy").isEmpty()));
		}
		return new LimitResult(entries);
	}
}
