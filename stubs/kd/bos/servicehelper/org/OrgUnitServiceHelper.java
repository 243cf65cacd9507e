// Stand-in of the form platform: organizations (bos_org: a parent, and whether it is a company).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

	/**
	 * The company of an organization: it or the nearest of its parents that is a company (its id
	 * and name); empty where there is none. The stand-in always starts from the organization itself
	 * and checks no permission, whatever the two flags say.
	 */
	public static Map<String, Object> getCompanyByOrg(long orgId, boolean isIncludeSelf, boolean isCheckPermission) {
		Map<String, Object> company = new HashMap<>();
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
		for (int depth = 0; org != null && depth < 100; depth++) {
			if (org.getBoolean("iscompany")) {
				company.put("id", org.getPkValue());
				company.put("name", org.get("name"));
				return company;
			}
			org = org.getDynamicObject("parent");
		}
		return company;
	}
}
