/*
 * Embeds the report form dpa_orderreport in this card's "content" container. It is shown once
 * after data binding and again whenever a "refreshFromGridContainer" custom event arrives.
 */
package kd.drp.dpa.formplugin.widget;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.report.ReportShowParameter;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * 
 * 描述：订单报表卡片
 * 
 */
public class OrderReportWidgetPlugin extends MdrFormPlugin {
	/**
	 * The body is empty and super is not called, so nothing happens before the form opens.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}


	/**
	 * Only the "refreshFromGridContainer" key re-shows the report; every other event key is
	 * ignored.
	 */
	public void customEvent(CustomEventArgs e) {
		if (e.getKey().equals("refreshFromGridContainer")) {
			ReportShowParameter parameter = new ReportShowParameter();
			parameter.setFormId("dpa_orderreport");
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("content");
			this.getView().showForm(parameter);

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
             // The same parameters as the refresh path, so the first display and each refresh show
             // the report in the same place.
             ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("dpa_orderreport");
		//显示类型在容器中
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("content");
		this.getView().showForm(parameter);
	}
	
	@Override
	public void initialize() {
		super.initialize();
	}
}
