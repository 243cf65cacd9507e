/*
 * Answers authorization questions between channels from the enabled rows of one entity, named once
 * in AUTHORIZE. Lookups go both ways: from a supplier to its customers and from a customer to its
 * suppliers. getAuthBizInfo fetches the lead time and region of one pair, and queryCustomerRegion
 * reads the region from that same row, so both apply the same enable filter.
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
 * 渠道之间的授权（mdr_customer_authorize）：客户 customer 可向供货渠道 authowner 要货，交货周期 leadtime，所在大区 region。
 */
public class CustomerUtil {

	private static final String AUTHORIZE = "mdr_customer_authorize";

	/**
	 * 供货渠道已授权的下级客户。
	 */
	public static Set<Object> getAuthSubsIds(Object ownerId) {
		QFilter filter = new QFilter("authowner", "=", ownerId).and("enable", "=", "1");
		Set<Object> customerIds = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(AUTHORIZE, "customer", filter.toArray())) {
			// A customer with several enabled rows for this supplier appears once.
			customerIds.add(row.get("customer"));
		}
		return customerIds;
	}

	/**
	 * 客户已授权的供货渠道，默认的在前。
	 */
	public static List<Object> getAuthOwnerIDs(Object customerId) {
		QFilter filter = new QFilter("customer", "=", customerId).and("enable", "=", "1");
		List<Object> ownerIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(AUTHORIZE, "authowner", filter.toArray(), "isdefault desc")) {
			ownerIds.add(row.get("authowner"));
		}
		return ownerIds;
	}

	/**
	 * 供货渠道对客户的授权（含交货周期 leadtime）；没有授权时为 null。
	 */
	public static DynamicObject getAuthBizInfo(Object owner, Object customer) {
		QFilter filter = new QFilter("authowner", "=", owner).and("customer", "=", customer).and("enable", "=", "1");
		// Only leadtime and region are queried, so other fields are absent from the returned row.
		return QueryServiceHelper.queryOne(AUTHORIZE, "leadtime,region", filter.toArray());
	}

	/**
	 * 客户在供货渠道的所在大区（mdr_region）主键；没有授权或未设大区时为 null。
	 */
	public static Object queryCustomerRegion(Object owner, Object customer) {
		DynamicObject info = getAuthBizInfo(owner, customer);
		return info == null ? null : info.get("region");
	}
}
