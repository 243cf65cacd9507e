/*
 * Validates a phone number by matching the whole string against the regular expression that its
 * PhoneType supplies. A null or non-matching number yields a failed CheckResult that carries a
 * localized message.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.status.PhoneType;

/**
 * 格式校验。
 */
public class ValidateUtils {

	/**
	 * 电话号码是否为该类号码。
	 */
	public static CheckResult validPhoneNum(PhoneType type, String phone) {
		if (phone != null && phone.matches(type.getRegex())) {
			return CheckResult.returnTrue();
		}
		return CheckResult.returnFalse(ResManager.loadKDString("电话号码格式不正确，请输入手机号码或固定电话号码。", "ValidateUtils_0", "drp-mdr-common"));
	}
}
