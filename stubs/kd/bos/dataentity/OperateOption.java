// Stand-in of the form platform: the options an operation is run with, as named variables.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	/** Whether the variable is set; its value is handed back through value. */
	public boolean tryGetVariableValue(String name, RefObject<String> value) {
		value.setValue(variables.get(name));
		return variables.containsKey(name);
	}
}
