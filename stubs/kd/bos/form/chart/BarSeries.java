// Stand-in of the form platform: a bar series of a chart.
package kd.bos.form.chart;

public class BarSeries extends Series {

	private String color;

	public BarSeries(String name) {
		super(name);
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
