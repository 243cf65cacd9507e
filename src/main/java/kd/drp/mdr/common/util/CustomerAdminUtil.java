/*
 * Tells whether the logged-in user, taken from UserUtil.getUserID, has an admin link to a channel;
 * any one matching row is enough.
 */
package kd.drp.mdr.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 渠道的管理员：mdr_customer_user 中标为 isadmin 的用户。
 */
public class CustomerAdminUtil {

	/**
	 * 当前用户是否管理该渠道。
	 */
	public static boolean isAdmin(Object ownerId) {
		QFilter filter = new QFilter("user", "=", UserUtil.getUserID()).and("customer", "=", ownerId).and("isadmin", "=", "1");
		return !QueryServiceHelper.query("mdr_customer_user", "id", filter.toArray()).isEmpty();
	}
}
