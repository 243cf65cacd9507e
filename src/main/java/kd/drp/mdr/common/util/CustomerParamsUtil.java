/*
 * Reads the allowover setting of one channel.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道的参数（mdr_customer 上的字段）。
 */
public class CustomerParamsUtil {

	/**
	 * 是否允许要货数量超出库存可用量（allowover）：0 不检查，1 不允许，2 提示后可继续。
	 */
	public static String isAllowOver(Object ownerId) {
		DynamicObject owner = QueryServiceHelper.queryOne("mdr_customer", "allowover", new QFilter("id", "=", ownerId).toArray());
		// A missing channel row and an unset field both fall back to "0", so callers always get a
		// non-null code.
		return owner == null || owner.getString("allowover") == null ? "0" : owner.getString("allowover");
	}
}
