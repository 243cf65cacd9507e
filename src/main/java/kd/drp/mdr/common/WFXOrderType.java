package kd.drp.mdr.common;

/**
 * 可导出的订单类型。
 */
public enum WFXOrderType {

	/** 销售订单 */
	SALE_ORDER
}
