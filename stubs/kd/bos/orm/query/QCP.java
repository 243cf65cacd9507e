// Stand-in of the form platform: the comparison operators of a filter.
package kd.bos.orm.query;

public class QCP {

	public static final String equals = "=";
	public static final String in = "in";
}
