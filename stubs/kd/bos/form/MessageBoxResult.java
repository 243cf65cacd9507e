// Stand-in of the form platform: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No
}
