/*
 * Customer confirmation steps as stored in confirmstatus: A is empty, B and C are dispatch sent
 * and confirmed, and D and E are payment sent and confirmed.
 */
package kd.drp.mdr.common.status;

/**
 * 销售订单的客户确认状态，confirmstatus 的取值。
 */
public enum SaleOrderConfirmStatus {

	/** 空 */
	EMPTY("A"),
	/** 分货消息已发送，待确认 */
	ALLOTSENDED("B"),
	/** 分货消息已确认 */
	ALLOTCONFIRMED("C"),
	/** 收款消息已发送，待确认 */
	AMOUNTSENDED("D"),
	/** 收款已确认 */
	AMOUNTCONFIRMED("E");

	private final String flagStr;

	SaleOrderConfirmStatus(String flagStr) {
		this.flagStr = flagStr;
	}

	public String getFlagStr() {
		return flagStr;
	}
}
