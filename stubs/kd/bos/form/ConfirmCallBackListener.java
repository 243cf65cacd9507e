// Stand-in of the form platform: which plug-in hears the answer to a confirmation, and under which id.
package kd.bos.form;

public class ConfirmCallBackListener {

	private final String callBackId;
	private final String className;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.className = plugin.getClass().getName();
	}

	public String getCallBackId() {
		return callBackId;
	}

	public String getClassName() {
		return className;
	}
}
