package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售订单的公共方法。
 */
public class SaleOrderUtil {

	/**
	 * 订单是否已申请欠款（已有 mdr_money_debt 引用它）。
	 */
	public static boolean isMoneyDebt(DynamicObject saleOrder) {
		QFilter filter = new QFilter("ordernumber", "=", saleOrder.getPkValue());
		return !QueryServiceHelper.query("mdr_money_debt", "id", filter.toArray()).isEmpty();
	}
}
