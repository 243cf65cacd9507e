// Stand-in of the form platform: a code rule, as the store keeps it (bos_coderule).
package kd.bos.coderule.api;

public class CodeRuleInfo {

	private final Object id;

	public CodeRuleInfo(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}
}
