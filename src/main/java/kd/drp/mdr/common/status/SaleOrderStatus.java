package kd.drp.mdr.common.status;

/**
 * 销售订单（要货单）状态，orderstatus 的取值。
 */
public enum SaleOrderStatus {

	/** 暂存 */
	TEMP_SAVE("A"),
	/** 已提交（待审核） */
	SUBMITTED("B"),
	/** 待发货 */
	PENDING_DELIVERY("C"),
	/** 部分发货 */
	PART_DELIVERY("D"),
	/** 待收货 */
	PENDING_RECEIVE("E"),
	/** 变更中 */
	CHANGING("F"),
	/** 已收货 */
	RECEIVED("G"),
	/** 已完成 */
	FINISHED("H"),
	/** 已作废 */
	INVALID("I"),
	/** 待分货 */
	PENDING_DISPATCH("J"),
	/** 已分货（部分分货） */
	DISPATCHED("K");

	/**
	 * The code stored in orderstatus. SaleOrderUtil.getOrderStatus matches on it, so codes must
	 * stay unique and unchanged.
	 */
	private final String flagStr;

	SaleOrderStatus(String flagStr) {
		this.flagStr = flagStr;
	}

	public String getFlagStr() {
		return flagStr;
	}
}
