package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数（mdr_billtype_parameter）：某表单某单据类型的参数，如辅助单据类型（assistbilltype）。
 */
public class BillTypeParameterHelper {

	/**
	 * 该表单该单据类型的参数；没有设置时为不含任何参数的新记录。
	 */
	public static DynamicObject getBillTypeParameterByConstants(String formId, long billTypeId) {
		QFilter filter = new QFilter("formid", "=", formId).and("billtype", "=", billTypeId);
		DynamicObject parameter = BusinessDataServiceHelper.loadSingle("mdr_billtype_parameter", "assistbilltype", filter.toArray());
		return parameter != null ? parameter : BusinessDataServiceHelper.newDynamicObject("mdr_billtype_parameter");
	}
}
