package kd.drp.mdr.common.util;

import kd.bos.orm.query.QFilter;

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
}
