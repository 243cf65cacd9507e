// Stand-in of the form platform: where a shown form opens.
package kd.bos.form;

public enum ShowType {
	MainNewTabPage, InContainer, Modal, Floating
}
