/*
 * Groups sales order statuses for shared checks.
 */
package kd.drp.mdr.common.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.drp.mdr.common.status.SaleOrderStatus;

/**
 * 销售订单状态的公共判断。
 */
public class SaleOrderHandler {

	/**
	 * 已分货及以后的订单状态：已分货、待发货、部分发货、待收货、已收货、已完成。
	 */
	public static List<Object> getAfterDispatchStatus() {
		// Builds a new list on each call, holding the six status flags in the order listed, so
		// callers may change it freely.
		List<Object> flags = new ArrayList<>();
		for (SaleOrderStatus status : Arrays.asList(SaleOrderStatus.DISPATCHED, SaleOrderStatus.PENDING_DELIVERY, SaleOrderStatus.PART_DELIVERY,
				SaleOrderStatus.PENDING_RECEIVE, SaleOrderStatus.RECEIVED, SaleOrderStatus.FINISHED)) {
			flags.add(status.getFlagStr());
		}
		return flags;
	}
}
