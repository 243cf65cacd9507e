/*
 * Helpers that narrow the list a lookup field opens with. Filters passed in are added to the
 * select event one at a time, and getEnableFilter gives the condition enable = 1.
 */
package kd.drp.mdr.common.f7;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * F7 选择的公共方法。
 */
public class F7Utils {

	/**
	 * 给即将打开的 F7 列表加上过滤条件。
	 */
	public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
		e.addCustomQFilter(filter);
	}

	public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
		filters.forEach(e::addCustomQFilter);
	}

	/**
	 * 已启用的基础资料。
	 */
	public static QFilter getEnableFilter() {
		return new QFilter("enable", "=", "1");
	}
}
