/*
 * toString returns the stored flag, so SAVED prints as A rather than as its constant name.
 */
package kd.drp.mdr.common.enums;

/**
 * 单据状态（billstatus），字符串形式为其取值。
 */
public enum Status {

	/** 暂存 */
	SAVED("A"),
	/** 已提交 */
	SUBMITTED("B"),
	/** 已审核 */
	AUDITED("C");

	private final String flag;

	Status(String flag) {
		this.flag = flag;
	}

	@Override
	public String toString() {
		return flag;
	}
}
