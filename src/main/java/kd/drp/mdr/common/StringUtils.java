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
	 * 非 null 且非空串。
	 */
	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
