/*
 * Shared BigDecimal values for zero, one and one hundred, so callers need not build them each
 * time.
 */
package kd.drp.mdr.common.constants;

import java.math.BigDecimal;

/**
 * 常用数值。
 */
public class BigDecimalConstants {

	public static final BigDecimal ZERO = BigDecimal.ZERO;

	public static final BigDecimal ONE = BigDecimal.ONE;

	public static final BigDecimal ONEHUNDRED = new BigDecimal("100");
}
