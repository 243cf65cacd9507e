// Stand-in of the form platform: a chart drawn by a plug-in. Each request's chart keeps what it
// was given and is kept on its view ("chart"), so that what was drawn last can be read.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.form.IFormView;

/**
 * setView registers the chart object itself on its view under "chart"; bindData only sets a flag
 * that isBound reports, and setLegendAlign keeps nothing.
 */
public class CustomChart extends Control {

	private LocaleString name;
	private boolean showLegend;
	private boolean showTitle;
	private boolean showTooltip;
	private boolean bound;
	private final List<Axis> xAxes = new ArrayList<>();
	private final List<Axis> yAxes = new ArrayList<>();
	private final List<Series> series = new ArrayList<>();

	@Override
	public void setView(IFormView view) {
		super.setView(view);
		host().setClientValue(getKey(), "chart", this);
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setLegendAlign(XAlign x, YAlign y) {
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isShowTooltip() {
		return showTooltip;
	}

	public void setShowTooltip(boolean showTooltip) {
		this.showTooltip = showTooltip;
	}

	public Axis createXAxis(String name, AxisType type) {
		Axis axis = new Axis(name, type);
		xAxes.add(axis);
		return axis;
	}

	public Axis createYAxis(String name, AxisType type) {
		Axis axis = new Axis(name, type);
		yAxes.add(axis);
		return axis;
	}

	public List<Axis> getXAxes() {
		return xAxes;
	}

	public List<Axis> getYAxes() {
		return yAxes;
	}

	public LineSeries createLineSeries(String name) {
		LineSeries line = new LineSeries(name);
		series.add(line);
		return line;
	}

	public BarSeries createBarSeries(String name) {
		BarSeries bar = new BarSeries(name);
		series.add(bar);
		return bar;
	}

	public List<Series> getSeries() {
		return series;
	}

	public void bindData(BindingContext context) {
		bound = true;
	}

	public boolean isBound() {
		return bound;
	}
}
