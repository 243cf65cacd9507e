/*
 * Totals the money collected for one order from its approved receipts.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款单（mdr_money_receivingbill）：订单（orderid，单据类型 ordertype）的收款金额 amount，状态 status 为 C 时已审核。
 */
public class ReceivingbillUtil {

	/**
	 * 订单已收款的金额：该订单已审核收款单的金额之和。
	 */
	public static BigDecimal getBillSalePayAmount(Object orderId, String billType) {
		QFilter filter = new QFilter("orderid", "=", String.valueOf(orderId)).and("ordertype", "=", billType).and("status", "=", "C");
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject row : QueryServiceHelper.query("mdr_money_receivingbill", "amount", filter.toArray())) {
			// The sum starts at zero, so an order with no approved receipt yields 0; e.g. receipts
			// of 100 and 50 give 150. The order id is compared as text.
			amount = amount.add(row.getBigDecimal("amount"));
		}
		return amount;
	}
}
