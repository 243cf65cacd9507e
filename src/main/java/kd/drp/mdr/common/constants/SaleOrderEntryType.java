/*
 * Row types are stored as one-letter flags in entrytype. EnumUtil maps a flag back to its type,
 * and promotion gift rows take the PRESENT flag.
 */
package kd.drp.mdr.common.constants;

/**
 * 订单分录类型，entrytype 的取值。
 */
public enum SaleOrderEntryType {

	/** 普通 */
	NORMAL("A"),
	/** 赠品 */
	PRESENT("B"),
	/** 组合（套装）行 */
	COMBINATION("C");

	private final String flagStr;

	SaleOrderEntryType(String flagStr) {
		this.flagStr = flagStr;
	}

	public String getFlagStr() {
		return flagStr;
	}
}
