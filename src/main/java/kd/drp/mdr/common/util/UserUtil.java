/*
 * Resolves the logged-in user's channels, departments and dispatchers. getOwnerIDs runs the base
 * query for the current user, sorted so the default channel comes first, and the set, filter and
 * default-channel helpers all build on it, so each call goes to the database again. isSaler and
 * isBuyer delegate to the enabled authorizations in CustomerUtil, while the dispatcher helpers
 * read mdr_dispatcher by department or by owner.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户及其所属渠道。用户所属的渠道（mdr_customer）记在 mdr_customer_user 中，
 * 每行一个用户与一个渠道，isdefault 标记默认渠道，isadmin 标记用户管理该渠道。
 * 用户的默认部门记在 bos_user 的 department 上，部门的分货员记在 mdr_dispatcher 中。
 */
public class UserUtil {

	/**
	 * 当前登录用户的 id。
	 */
	public static Long getUserID() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 当前用户所属的渠道 id，默认渠道在前。
	 */
	public static List<Object> getOwnerIDs() {
		QFilter filter = new QFilter("user", "=", getUserID());
		List<Object> ownerIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("mdr_customer_user", "customer", filter.toArray(), "isdefault desc")) {
			ownerIds.add(row.get("customer"));
		}
		return ownerIds;
	}

	/**
	 * 当前用户已授权的渠道，即其所属的渠道，默认渠道在前。
	 */
	public static Set<Object> getAuthorizedOwnerIDs() {
		// The linked set drops a channel listed twice but keeps default-first order.
		return new LinkedHashSet<>(getOwnerIDs());
	}

	/**
	 * 渠道（mdr_customer）上的过滤条件：当前用户已授权的渠道。
	 */
	public static QFilter getAuthorizedCommonUserOwnersFilter() {
		return new QFilter("id", "in", getAuthorizedOwnerIDs());
	}

	/**
	 * 渠道（mdr_customer）上的过滤条件：当前用户可为之下单的渠道，即其所属的渠道。
	 */
	public static QFilter getCommonUserOwnersFilter() {
		// Same condition as getOwnerIdsQFilter on the id field.
		return getOwnerIdsQFilter("id");
	}

	/**
	 * 该字段在当前用户所属渠道中的过滤条件。
	 */
	public static QFilter getOwnerIdsQFilter(String idField) {
		return new QFilter(idField, "in", getOwnerIDs());
	}

	/**
	 * 当前用户的默认渠道：标为默认的那个，没有时取第一个；用户没有所属渠道时为 null。
	 */
	public static Object getDefaultOwnerID() {
		List<Object> ownerIds = getOwnerIDs();
		// Relies on the isdefault descending sort: index 0 is the marked default or, with none
		// marked, whichever row the query returned first.
		return ownerIds.isEmpty() ? null : ownerIds.get(0);
	}

	/**
	 * 渠道是否供货方：有客户向它要货（见 CustomerUtil）。
	 */
	public static boolean isSaler(Object ownerId) {
		return !CustomerUtil.getAuthSubsIds(ownerId).isEmpty();
	}

	/**
	 * 渠道是否要货方：它可向供货渠道要货（见 CustomerUtil）。
	 */
	public static boolean isBuyer(Object ownerId) {
		return !CustomerUtil.getAuthOwnerIDs(ownerId).isEmpty();
	}

	/**
	 * 用户的默认部门（bos_adminorg）主键；没有时为 null。
	 */
	public static Object getDefaultAdminOrgID(Object userId) {
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "department", new QFilter("id", "=", userId).toArray());
		return user == null ? null : user.get("department");
	}

	/**
	 * 部门的默认分货员（bos_user）主键：标为默认的那个，没有时取第一个；部门没有分货员时为 null。
	 */
	public static Object getDefaultDispatcherId(Object deptId) {
		QFilter filter = new QFilter("department", "=", deptId);
		DynamicObjectCollection rows = QueryServiceHelper.query("mdr_dispatcher", "user", filter.toArray(), "isdefault desc");
		// Same rule as getDefaultOwnerID: the sort puts the marked dispatcher at index 0.
		return rows.isEmpty() ? null : rows.get(0).get("user");
	}

	/**
	 * 供货渠道的分货员（bos_user）主键。
	 */
	public static Set<Object> getDispathcerIds(Object ownerId) {
		Set<Object> userIds = new LinkedHashSet<>();
		// Filters by owner, not by department, so this set can differ from what
		// getDefaultDispatcherId reads.
		for (DynamicObject row : QueryServiceHelper.query("mdr_dispatcher", "user", new QFilter("owner", "=", ownerId).toArray())) {
			userIds.add(row.get("user"));
		}
		return userIds;
	}
}
