/*
 * Finds a customer's delivery addresses; the same customer filter backs both the lookup-list
 * restriction and the id query, so the two stay consistent.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收货地址（mdr_myaddress）。
 */
public class ConsigneeAddressUtil {

	/**
	 * 收货地址 F7 的过滤条件：该客户的地址。
	 */
	public static QFilter getConsigneeAddressQFilter(Object customerId) {
		return new QFilter("customer", "=", customerId);
	}

	/**
	 * 该客户的收货地址主键，默认地址（isdefault）在前。
	 */
	public static List<Object> queryConsigneeAddressPK(Object customerId) {
		List<Object> ids = new ArrayList<>();
		// Sorting on isdefault descending puts the default address at index 0, which callers can
		// take as the preselected one.
		for (DynamicObject row : QueryServiceHelper.query("mdr_myaddress", "id", getConsigneeAddressQFilter(customerId).toArray(), "isdefault desc")) {
			ids.add(row.get("id"));
		}
		return ids;
	}
}
