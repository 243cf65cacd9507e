/*
 * Lists the enabled handlers of a customer, either across all supplying channels or for one
 * channel. The one-argument form returns a set that drops a user repeated across channels while
 * keeping query order; the two-argument form keeps every row in a list sorted with the default
 * handler first.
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
 * 客户与其经办人（业务员）的关系（mdr_cust_saler_relation）。
 */
public class CustomerSalerUtil {

	/**
	 * 客户已启用关系中的经办人（bos_user）主键。
	 */
	public static Set<Object> queryCustomerSalerPK(Object customerId) {
		QFilter filter = new QFilter("customer", "=", customerId).and("enable", "=", "1");
		Set<Object> userIds = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("mdr_cust_saler_relation", "user", filter.toArray())) {
			userIds.add(row.get("user"));
		}
		return userIds;
	}

	/**
	 * 供货渠道（owner）负责该客户的经办人，默认的在前。
	 */
	public static List<Object> queryCustomerSalerPK(Object customerId, Object ownerId) {
		QFilter filter = new QFilter("customer", "=", customerId).and("enable", "=", "1")
				.and("owner", "=", ownerId);
		List<Object> userIds = new ArrayList<>();
		// Index 0 is the default handler when one is marked.
		for (DynamicObject row : QueryServiceHelper.query("mdr_cust_saler_relation", "user", filter.toArray(), "isdefault desc")) {
			userIds.add(row.get("user"));
		}
		return userIds;
	}
}
