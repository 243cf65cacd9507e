/*
 * Embeds the report form dpa_promotionport in this card's "content" container. It is shown once
 * after data binding and again whenever a "refreshFromGridContainer" custom event arrives.
 */
package kd.drp.dpa.formplugin.widget;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.report.ReportShowParameter;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * 
 * 描述
 * 销售促销我的报表
 *
 */
public class PromotionPortWidgetPlugin extends MdrFormPlugin {
	/**
	 * Any event key other than "refreshFromGridContainer" leaves the embedded report as it is.
	 */
	public void customEvent(CustomEventArgs e) {
		if (e.getKey().equals("refreshFromGridContainer")) {
			ReportShowParameter parameter = new ReportShowParameter(); 
			parameter.setFormId("dpa_promotionport");
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("content");
			this.getView().showForm(parameter);
			
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		 // The same parameters as the refresh path, so both show the report in the same container.
		 ReportShowParameter parameter = new ReportShowParameter(); 
			parameter.setFormId("dpa_promotionport"); 
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey("content");
			this.getView().showForm(parameter);
	}
	
}
