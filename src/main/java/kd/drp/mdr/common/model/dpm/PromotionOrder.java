/*
 * Immutable header and rows used for promotion matching. SaleOrderAlgorithm builds it from its
 * order, either with or without gift rows.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 参与促销匹配的订单：供货渠道、订货渠道、订单日期与商品分录行。
 */
public class PromotionOrder {

	private final Object ownerId;
	private final Object customerId;
	private final Date orderDate;
	private final List<DynamicObject> rows;

	public PromotionOrder(Object ownerId, Object customerId, Date orderDate, List<DynamicObject> rows) {
		this.ownerId = ownerId;
		this.customerId = customerId;
		this.orderDate = orderDate;
		// The row list is kept as given, not copied, so callers see the same row objects they
		// passed in.
		this.rows = rows;
	}

	public Object getOwnerId() {
		return ownerId;
	}

	public Object getCustomerId() {
		return customerId;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public List<DynamicObject> getRows() {
		return rows;
	}
}
