// Stand-in of the form platform: an operation run from a form or list, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

	private final OperateOption option = OperateOption.create();

	public FormOperate(String operateKey) {
		super(operateKey);
	}

	public OperateOption getOption() {
		return option;
	}
}
