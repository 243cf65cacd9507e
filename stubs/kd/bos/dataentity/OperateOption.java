// Stand-in of the form platform: the options an operation is run with.
package kd.bos.dataentity;

public class OperateOption {

	public static OperateOption create() {
		return new OperateOption();
	}
}
