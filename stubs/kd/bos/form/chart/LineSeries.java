// Stand-in of the form platform: a line series of a chart.
package kd.bos.form.chart;

public class LineSeries extends Series {

	private String lineColor;
	private int yAxisIndex;

	public LineSeries(String name) {
		super(name);
	}

	public String getLineColor() {
		return lineColor;
	}

	public void setLineColor(String lineColor) {
		this.lineColor = lineColor;
	}

	public int getYAxisIndex() {
		return yAxisIndex;
	}

	public void setYAxisIndex(int yAxisIndex) {
		this.yAxisIndex = yAxisIndex;
	}
}
