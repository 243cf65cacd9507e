// Stand-in of the form platform: a flex panel built at run time, with the controls in it ("items").
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {

	private final List<ControlAp<?>> items = new ArrayList<>();

	public List<ControlAp<?>> getItems() {
		return items;
	}

	public void setShrink(int shrink) {
		put("shrink", shrink);
	}

	public void setGrow(int grow) {
		put("grow", grow);
	}

	public void setAlignItems(String alignItems) {
		put("alignitems", alignItems);
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> control = super.createControl();
		List<Map<String, Object>> children = new ArrayList<>();
		items.forEach(item -> children.add(item.createControl()));
		control.put("items", children);
		return control;
	}
}
