/*
 * Lists a customer's invoice information ids; sorting on isdefault descending places the default
 * one first, so callers can preselect index 0.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开票信息（mdr_myreceipt）。
 */
public class ReceiptUtil {

	/**
	 * 该客户的开票信息主键，默认的（isdefault）在前。
	 */
	public static List<Object> queryReceiptPK(Object customerId) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("mdr_myreceipt", "id", new QFilter("customer", "=", customerId).toArray(), "isdefault desc")) {
			ids.add(row.get("id"));
		}
		return ids;
	}
}
