/*
 * Map-backed data object with one typed numeric getter.
 */
package kd.drp.mdr.common.matetype.impl;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.drp.mdr.common.matetype.Dto;

/**
 * 以 HashMap 存放数据的传输对象。
 */
public class BaseDto extends HashMap<String, Object> implements Dto {

	private static final long serialVersionUID = 1L;

	@Override
	public BigDecimal getAsBigDecimal(String key) {
		Object value = get(key);
		// Other value types are converted from their text, so 12 or "12.5" both work. Text that is
		// not a number throws NumberFormatException.
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}
}
