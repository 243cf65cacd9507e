// Stand-in of the form platform: the kind of a chart axis.
package kd.bos.form.chart;

public enum AxisType {
	category, value
}
