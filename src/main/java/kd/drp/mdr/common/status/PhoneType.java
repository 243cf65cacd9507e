/*
 * Keeps the phone pattern as a string. A mobile number such as 13812345678 or a landline such as
 * 021-1234567 matches it.
 */
package kd.drp.mdr.common.status;

/**
 * 电话号码的类别，及其格式。
 */
public enum PhoneType {

	/** 手机号码（11 位，1 开头）或固定电话号码（区号可选，分机号可选） */
	ALL("1[3-9]\\d{9}|(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?");

	private final String regex;

	PhoneType(String regex) {
		this.regex = regex;
	}

	public String getRegex() {
		return regex;
	}
}
