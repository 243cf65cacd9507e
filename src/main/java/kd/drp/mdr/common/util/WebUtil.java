/*
 * Builds an "id in ids" QFilter over the given primary keys.
 */
package kd.drp.mdr.common.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

/**
 * 页面上的公共方法。
 */
public class WebUtil {

	/**
	 * 主键在这些值中的过滤条件。
	 */
	public static QFilter getIdQFilter(Collection<Object> ids) {
		return new QFilter("id", "in", ids);
	}
}
