/*
 * Maps each collection state of a sale order to the one-letter flag stored in amountstatus, read
 * back through getFlagStr.
 */
package kd.drp.mdr.common.status;

/**
 * 销售订单的收款状态，amountstatus 的取值。
 */
public enum SaleOrderReceStatus {

	/** 未收款 */
	NOT_RECE("A"),
	/** 部分收款 */
	PART_RECE("B"),
	/** 已收款 */
	ALREADY_RECE("C");

	private final String flagStr;

	SaleOrderReceStatus(String flagStr) {
		this.flagStr = flagStr;
	}

	public String getFlagStr() {
		return flagStr;
	}
}
