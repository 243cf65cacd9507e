/*
 * Shows counts of the parent view's customer's purchase orders on a portal card and opens a new
 * purchase order when the card is clicked. afterCreateNewData fills the labels once through
 * initData, and registerListener hooks the "flexall" container to click. Each label counts the
 * dpa_purorder rows that match one status value and the customer: orderstatus A, B, C or E, or
 * paystatus A.
 */
package kd.drp.dpa.formplugin.widget;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 描述：采购订单我的卡片
 * 
 */
public class MyPurOrderWidgetPlugin extends GridCardPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		initData();
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, clicks on the "flexall" container never reach click below,
		// and the card does nothing.
		Container flex = getView().getControl("flexall");
		flex.addClickListener(this);
	}
	
	public void click(EventObject evt) {

		// Opens the dpa_purorder form in add-new status in a new main tab, so the card leads to a
		// fresh order rather than to the counted ones.
		ListShowParameter parameter = new ListShowParameter();

		parameter.setBillFormId("dpa_purorder");

		parameter.setStatus(OperationStatus.ADDNEW);

		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(parameter);
	}
	
	/**
	 * 初始化页面各字段数据
	 */
	private void initData(){
		// Every count below is limited to the parent view's customer; with none set (a user without
		// channels, or the field cleared), no count is shown.
		DynamicObject customer = (DynamicObject) getView().getParentView().getModel().getValue("customer");
		if (customer == null) {
			return;
		}
		// This filter is ANDed onto each of the five status filters below, so every count covers
		// only this one customer.
		QFilter filterCustomer = new QFilter("customer", "in", customer.getPkValue());
		QFilter filtersTemporary = new QFilter("orderstatus", "=", "A");
		filtersTemporary.and(filterCustomer);
 		// Whole rows are fetched only to be counted: the label text is the collection size, so 3
 		// matching orders show "3".
 		DynamicObjectCollection temporaryCollection = QueryServiceHelper.query("dpa_purorder", "orderstatus", filtersTemporary.toArray());
		Label temporary = getView().getControl("temporary");
		// The empty branch writes "0", the same text that size() would give, so the label always
		// gets a value.
		if (temporaryCollection.isEmpty()) {
			temporary.setText("0");
		}else {
			temporary.setText(temporaryCollection.size()+"");
		}
		
		QFilter filtersSubmit = new QFilter("orderstatus", "=", "B");
		filtersSubmit.and(filterCustomer);
 		DynamicObjectCollection submitCollection = QueryServiceHelper.query("dpa_purorder", "orderstatus", filtersSubmit.toArray());
		Label submit = getView().getControl("submit");
		if (submitCollection.isEmpty()) {
			submit.setText("0");
		}else {
			submit.setText(submitCollection.size()+"");
		}
		
		// This count tests paystatus rather than orderstatus, so one order can be counted both
		// here and in one of the orderstatus labels.
		QFilter filtersObligation = new QFilter("paystatus", "=", "A");
		filtersObligation.and(filterCustomer);
 		DynamicObjectCollection obligationCollection = QueryServiceHelper.query("dpa_purorder", "paystatus", filtersObligation.toArray());
		Label obligation = getView().getControl("obligation");
		if (obligationCollection.isEmpty()) {
			obligation.setText("0");
		}else {
			obligation.setText(obligationCollection.size()+"");
		}
		
		QFilter filtersAwaitdelivery = new QFilter("orderstatus", "=", "C");
		filtersAwaitdelivery.and(filterCustomer);
 		DynamicObjectCollection awaitdeliveryCollection = QueryServiceHelper.query("dpa_purorder", "orderstatus", filtersAwaitdelivery.toArray());
		Label awaitdelivery = getView().getControl("awaitdelivery");
		if (awaitdeliveryCollection.isEmpty()) {
			awaitdelivery.setText("0");
		}else {
			awaitdelivery.setText(awaitdeliveryCollection.size()+"");
		}
		
		QFilter filtersAwaitrecive = new QFilter("orderstatus", "=", "E");
		filtersAwaitrecive.and(filterCustomer);
 		DynamicObjectCollection awaitreciveCollection = QueryServiceHelper.query("dpa_purorder", "orderstatus", filtersAwaitrecive.toArray());
		Label awaitrecive = getView().getControl("awaitrecive");
		if (awaitreciveCollection.isEmpty()) {
			awaitrecive.setText("0");
		}else {
			awaitrecive.setText(awaitreciveCollection.size()+"");
		}
	}
	
}
