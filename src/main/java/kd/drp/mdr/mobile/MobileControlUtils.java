/*
 * Static helpers for mobile controls. They set label text from any value, with null shown as
 * empty, reload a bill list under new filters, and push fore and back colors as control metadata.
 */
package kd.drp.mdr.mobile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 移动端控件的公共方法。
 */
public class MobileControlUtils {

	/**
	 * 标签显示该值；null 显示为空。
	 */
	public static void LabelSetValue(Label label, Object value) {
		label.setText(value == null ? "" : value.toString());
	}

	/**
	 * 列表按这些条件重新加载。
	 */
	public static void BillListRefresh(BillList billList, QFilter[] filters) {
		// Filters are set before refresh so that the reload queries with them.
		billList.setQFilters(Arrays.asList(filters));
		billList.refresh();
	}

	/**
	 * 控件的前景色与背景色。
	 */
	public static void ControlSetFrontAndBackColor(Control control, String foreColor, String backColor) {
		Map<String, Object> colors = new HashMap<>();
		colors.put("forecolor", foreColor);
		colors.put("backcolor", backColor);
		// Both colors are sent under the control's own key in one metadata update; a null color is
		// passed on as null.
		control.getView().updateControlMetadata(control.getKey(), colors);
	}
}
