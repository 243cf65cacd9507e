/*
 * Its flags B and D match ALLOTSENDED and AMOUNTSENDED in SaleOrderConfirmStatus, so the two
 * statuses can be compared by flag.
 */
package kd.drp.mdr.common.status;

/**
 * 分货单的确认状态，与销售订单的 confirmstatus 同步。
 */
public enum DispatchOrderConfirmStatus {

	/** 分货消息已发送，待确认 */
	ALLOTSENDED("B"),
	/** 收款消息已发送，待确认 */
	AMOUNTSENDED("D");

	private final String flagStr;

	DispatchOrderConfirmStatus(String flagStr) {
		this.flagStr = flagStr;
	}

	public String getFlagStr() {
		return flagStr;
	}
}
