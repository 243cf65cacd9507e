// Stand-in of the form platform: a vertical place in a chart.
package kd.bos.form.chart;

public enum YAlign {
	top
}
