// Stand-in of the form platform: what a bill's form is opened with (pkId: the stored bill).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

	private Object pkId;
	private BillOperationStatus billStatus;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	/** Opens the bill in this state; an audited bill is shown read-only. */
	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
		setStatus(OperationStatus.VIEW);
	}
}
