// Stand-in of the form platform: the state a bill is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
	AUDIT
}
