// Stand-in of the form platform: an operation run from a form or list, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

	private final OperateOption option;

	public FormOperate(String operateKey, OperateOption option) {
		super(operateKey);
		this.option = option;
	}

	public OperateOption getOption() {
		return option;
	}
}
