// Stand-in of the form platform: a horizontal place in a chart.
package kd.bos.form.chart;

public enum XAlign {
	right
}
