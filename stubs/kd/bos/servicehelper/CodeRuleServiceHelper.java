// Stand-in of the form platform: code rules are records in the store (bos_coderule: the entity,
// a prefix and the last running number); a number is the prefix and the next running number.
package kd.bos.servicehelper;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

	/** The rule of the entity; null where it has none. */
	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
		DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id", new QFilter("entitynumber", "=", entityNumber).toArray());
		return rule == null ? null : new CodeRuleInfo(rule.get("id"));
	}

	/** A number from the entity's rule; null where it has none. */
	public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
		// The record and orgId choose nothing here, unlike the platform, where the rule can depend
		// on the organisation and take segments from the record's fields.
		CodeRuleInfo rule = getCodeRule(entityNumber, dataEntity, orgId);
		return rule == null ? null : getNumber(rule, dataEntity);
	}

	public static synchronized String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataEntity) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(codeRuleInfo.getId(), "bos_coderule");
		rule.set("serial", (Integer) rule.get("serial") + 1);
		DB.save(rule);
		return rule.getString("prefix") + rule.get("serial");
	}
}
