/*
 * Immutable pass/fail result, built only through returnTrue or returnFalse. The private
 * constructor keeps msg null on success.
 */
package kd.drp.mdr.common.model;

/**
 * 检查的结果：是否通过，不通过时的提示。
 */
public class CheckResult {

	private final boolean success;
	private final String msg;

	private CheckResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public static CheckResult returnTrue() {
		return new CheckResult(true, null);
	}

	public static CheckResult returnFalse(String msg) {
		return new CheckResult(false, msg);
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
