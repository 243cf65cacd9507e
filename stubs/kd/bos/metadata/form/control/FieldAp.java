// Stand-in of the form platform: a field's edit built at run time, with its field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

	private Field<?> field;

	public void setField(Field<?> field) {
		this.field = field;
	}

	public void setLabelDirection(String labelDirection) {
		put("labeldirection", labelDirection);
	}

	public void setLabelWidth(LocaleString labelWidth) {
		put("labelwidth", labelWidth.toString());
	}

	public void setComboShowStyle(int comboShowStyle) {
		put("comboshowstyle", comboShowStyle);
	}

	public void setComboShowType(int comboShowType) {
		put("comboshowtype", comboShowType);
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		put("fireupdevt", fireUpdEvt);
	}

	public void setVisible(String visible) {
		put("visible", visible);
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> control = super.createControl();
		control.put("field", field == null ? null : field.getProperties());
		return control;
	}
}
