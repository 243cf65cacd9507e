// Stand-in of the form platform: which plug-in of the parent hears that a form it opened has closed, and under which action id.
package kd.bos.form;

public class CloseCallBack {

	private final String className;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.className = plugin.getClass().getName();
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
