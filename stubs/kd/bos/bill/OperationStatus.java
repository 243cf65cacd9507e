// Stand-in of the form platform: the status a form is in.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
