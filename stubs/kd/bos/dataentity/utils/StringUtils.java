// Stand-in of the form platform: text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(CharSequence value) {
		return value == null || value.length() == 0;
	}
}
