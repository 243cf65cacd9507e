package kd.drp.mdr.common;

/**
 * 字符串的公共方法。
 */
public class StringUtils {

	/**
	 * null 或空串。
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
