// Stand-in of the form platform: a check box field described at run time.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {

	public void setDefValue(boolean defValue) {
		put("defvalue", defValue);
	}

	public void setShowStyle(int showStyle) {
		put("showstyle", showStyle);
	}
}
