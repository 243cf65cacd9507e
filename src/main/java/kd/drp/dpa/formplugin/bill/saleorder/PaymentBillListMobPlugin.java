/*
 * Configures the mobile list of customer payment bills. It only shows rows whose orderid equals
 * the orderid custom param passed in by the form that opened the list. Opening a single bill from
 * the list is blocked.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.formplugin.MdrListMobPlugin;

/**
 * @Description:客户收款单手机列表plugin
 */
public class PaymentBillListMobPlugin extends MdrListMobPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e) {
		this.createFilter(e);
	}
	
	private void createFilter(SetFilterEvent e) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// When the opener passes no orderid, the filter is built with a null value.
		Object orderid = fsp.getCustomParam("orderid");
		// 当前表单所有FilterItem
		List<QFilter> fs = e.getQFilters();
		// 过滤源单id
		fs.add(new QFilter("orderid", "=", orderid));
	}
	
	/**
	 * 禁用查看单据
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Cancelling the event means tapping a row never opens the bill form.
		e.setCancel(true);
	}
}
