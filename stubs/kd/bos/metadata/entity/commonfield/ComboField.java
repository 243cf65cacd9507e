// Stand-in of the form platform: a combo field described at run time.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<ComboField> {

	public void setItems(List<ComboItem> items) {
		put("items", items);
	}

	public void setDefValue(String defValue) {
		put("defvalue", defValue);
	}
}
