/*
 * Tests whether any value is null or prints as blank text.
 */
package kd.drp.mdr.common.util;

/**
 * 对象的公共方法。
 */
public class ObjectUtil {

	/**
	 * null 或空白。
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}
}
