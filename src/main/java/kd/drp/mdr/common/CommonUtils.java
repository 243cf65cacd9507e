/*
 * Null-or-empty test for entry collections, so callers need no separate null check.
 */
package kd.drp.mdr.common;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 公共方法。
 */
public class CommonUtils {

	/**
	 * 集合为 null 或空。
	 */
	public static boolean isNull(DynamicObjectCollection collection) {
		return collection == null || collection.isEmpty();
	}
}
