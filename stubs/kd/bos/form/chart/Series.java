// Stand-in of the form platform: a series of a chart, as it was given.
package kd.bos.form.chart;

public class Series {

	private final String name;
	private Number[] data;
	private String itemColor;

	public Series(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Number[] getData() {
		return data;
	}

	public void setData(Number[] data) {
		this.data = data;
	}

	public String getItemColor() {
		return itemColor;
	}

	public void setItemColor(String itemColor) {
		this.itemColor = itemColor;
	}
}
