// Stand-in of the form platform: an operation being run on a form or list.
package kd.bos.form.operate;

public class AbstractOperate {

	private final String operateKey;

	public AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
