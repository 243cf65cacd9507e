/*
 * Immutable record of one limit-rule check, filled in by its constructor.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

/**
 * 一条限定规则的校验结果：规则、商品名称、可用余量、是否未超额与是否关联促销政策。
 */
public class LimitResultEntry {

	private final Object ruleId;
	private final String itemName;
	private final BigDecimal leftLimitQty;
	/**
	 * True when the rule passed. LimitResult needs this to be true on every entry for overall
	 * success.
	 */
	private final boolean executeResult;
	private final boolean actonpolicy;

	public LimitResultEntry(Object ruleId, String itemName, BigDecimal leftLimitQty, boolean executeResult, boolean actonpolicy) {
		this.ruleId = ruleId;
		this.itemName = itemName;
		this.leftLimitQty = leftLimitQty;
		this.executeResult = executeResult;
		this.actonpolicy = actonpolicy;
	}

	public Object getRuleId() {
		return ruleId;
	}

	public String getItemName() {
		return itemName;
	}

	public BigDecimal getLeftLimitQty() {
		return leftLimitQty;
	}

	public boolean getExecuteResult() {
		return executeResult;
	}

	public boolean isactonpolicy() {
		return actonpolicy;
	}
}
