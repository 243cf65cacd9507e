/*
 * Adds a QFilter to a filter panel's F7 selection through the event's custom filter list.
 */
package kd.drp.mdr.formplugin.template;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * F7 过滤的公共模板。
 */
public class BeForeF7Template {

	/**
	 * 给列表过滤面板中字段的 F7 加上过滤条件。
	 */
	public static void fastAddListF7Filter(BeforeFilterF7SelectEvent e, QFilter filter) {
		e.addCustomQFilter(filter);
	}
}
