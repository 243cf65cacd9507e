// Stand-in of the form platform: an axis of a chart, as it was given.
package kd.bos.form.chart;

public class Axis {

	private final String name;
	private final AxisType type;
	private String[] categorys;

	public Axis(String name, AxisType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public AxisType getType() {
		return type;
	}

	public String[] getCategorys() {
		return categorys;
	}

	public void setCategorys(String[] categorys) {
		this.categorys = categorys;
	}
}
