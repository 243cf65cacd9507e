package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道之间的授权（mdr_customer_authorize）：客户 customer 可向供货渠道 authowner 要货。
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
}
