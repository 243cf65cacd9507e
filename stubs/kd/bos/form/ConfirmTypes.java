// Stand-in of the form platform: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
	Save, Wait
}
