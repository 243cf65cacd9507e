/*
 * Order helpers: a debt check, mapping the orderstatus flag to SaleOrderStatus, and pushing a
 * confirm status to dispatch orders created from the order.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.status.SaleOrderStatus;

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

	/**
	 * 订单的状态。
	 */
	public static SaleOrderStatus getOrderStatus(DynamicObject saleOrder) {
		String flag = saleOrder.getString("orderstatus");
		for (SaleOrderStatus status : SaleOrderStatus.values()) {
			if (status.getFlagStr().equals(flag)) {
				return status;
			}
		}
		// An unknown or null flag returns null, so isThisStatus with a null status is true for
		// such orders.
		return null;
	}

	/**
	 * 订单是否为该状态。
	 */
	public static boolean isThisStatus(DynamicObject saleOrder, SaleOrderStatus status) {
		return getOrderStatus(saleOrder) == status;
	}

	/**
	 * 把确认状态回写到由该订单分货生成的分货单（mdr_dispatch_order 的分录来源 sourcebillid 为订单）。
	 */
	public static void unWriteDispatchOrderConfirmStatus(Object saleorderId, String confirmStatus) {
		// The order id is compared as text with the entry source id; every dispatch order with any
		// matching entry is updated.
		QFilter filter = new QFilter("itementry.sourcebillid", "=", String.valueOf(saleorderId));
		DynamicObject[] dispatchOrders = BusinessDataServiceHelper.load("mdr_dispatch_order", "confirmstatus", filter.toArray());
		for (DynamicObject dispatchOrder : dispatchOrders) {
			dispatchOrder.set("confirmstatus", confirmStatus);
		}
		// Saves all loaded dispatch orders in one call, even when none were found.
		SaveServiceHelper.save(dispatchOrders);
	}
}
