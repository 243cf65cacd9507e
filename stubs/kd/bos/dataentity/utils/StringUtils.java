// Stand-in of the form platform: text helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(CharSequence value) {
		return value == null || value.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
