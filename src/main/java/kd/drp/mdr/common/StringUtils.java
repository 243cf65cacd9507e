/*
 * isEmpty and isNotEmpty are not opposites: a blank string such as "  " is neither empty nor
 * not-empty, because only isNotEmpty trims.
 */
package kd.drp.mdr.common;

/**
 * 字符串的公共方法。
 */
public class StringUtils {

	/**
	 * null 或空串。
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}

	/**
	 * 非 null 且非空白。
	 */
	public static boolean isNotEmpty(Object value) {
		return value != null && !value.toString().trim().isEmpty();
	}
}
