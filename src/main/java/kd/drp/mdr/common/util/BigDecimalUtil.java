/*
 * Reads a decimal field so callers can do arithmetic on it without their own null checks.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数值的公共方法。
 */
public class BigDecimalUtil {

	/**
	 * 字段的数值；没有值时为 0。
	 */
	public static BigDecimal getNullToZero(DynamicObject obj, String key) {
		BigDecimal value = obj.getBigDecimal(key);
		return value == null ? BigDecimal.ZERO : value;
	}
}
