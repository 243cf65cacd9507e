/*
 * Looks up parameter rows by the pair formid and billtype. The first method always reads
 * mdr_billtype_parameter and never returns null, while the second reads whichever parameter entity
 * the caller names and returns null when no row matches.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数（mdr_billtype_parameter）：某表单某单据类型的参数，如辅助单据类型（assistbilltype）；
 * 订单的单据类型参数另有参数实体（dpa_purorder_btparam、bbc_saleorder_btparam）。
 */
public class BillTypeParameterHelper {

	/**
	 * 该表单该单据类型的参数；没有设置时为不含任何参数的新记录。
	 */
	public static DynamicObject getBillTypeParameterByConstants(String formId, long billTypeId) {
		QFilter filter = new QFilter("formid", "=", formId).and("billtype", "=", billTypeId);
		DynamicObject parameter = BusinessDataServiceHelper.loadSingle("mdr_billtype_parameter", "assistbilltype", filter.toArray());
		// The fallback record is not saved, and it lets callers read fields without a null check.
		return parameter != null ? parameter : BusinessDataServiceHelper.newDynamicObject("mdr_billtype_parameter");
	}

	/**
	 * 参数实体 paramFormId 中该表单该单据类型的参数（业务类型 businesstype、easbusinesstype 等）；没有设置时为 null。
	 */
	public static DynamicObject getBillTypeParameter(String billFormId, String paramFormId, Long billTypeId) {
		QFilter filter = new QFilter("formid", "=", billFormId).and("billtype", "=", billTypeId);
		return BusinessDataServiceHelper.loadSingle(paramFormId, "businesstype,easbusinesstype,bbcorderbilltype", filter.toArray());
	}
}
