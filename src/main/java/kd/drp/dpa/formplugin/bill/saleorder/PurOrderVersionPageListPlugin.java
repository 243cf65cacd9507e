/*
 * Shows order versions in the orderversion bill list and opens a chosen row read-only in a new
 * main tab. During initialize, a non-empty filterStr custom parameter is deserialized into a
 * QFilter and added to every query the list builds; without it, this plugin adds no filter.
 * registerListener wires both hyperlink clicks and row double-clicks to showViewBill, using the
 * focused row's key and the list's entity name.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.formplugin.MdrFormPlugin;

import org.apache.commons.lang3.StringUtils;

// 要货单多版本页面
public class PurOrderVersionPageListPlugin extends MdrFormPlugin implements ListRowClickListener {

	@Override
	public void initialize() {
		super.initialize();
		// The filter listener is attached in initialize, before the list first loads, so the first
		// query already carries the filter.
		addFilterListener();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addHyperClickListener();
		addListRowDoubleClickListener();
	}

	private void addListRowDoubleClickListener() {
		BillList orderVersion = this.getControl("orderversion");
		orderVersion.addListRowDoubleClickListener(new ListRowClickListener() {
			public void listRowDoubleClick(ListRowClickEvent evt) {
				Object id = orderVersion.getFocusRowPkId();
				// The form id comes from the list's entity type, so each row opens in the form of
				// the entity the list shows.
				String formId = orderVersion.getEntityType().getName();
				showViewBill(id, formId);
			}
		});
	}

	private void addHyperClickListener() {
		BillList orderVersion = this.getControl("orderversion");
		orderVersion.addHyperClickListener(new HyperLinkClickListener() {
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				Object id = orderVersion.getFocusRowPkId();
				String formId = orderVersion.getEntityType().getName();
				showViewBill(id, formId);
			}
		});
	}

	/**
	 * Empty; double-clicks are served by the anonymous listener added in
	 * addListRowDoubleClickListener.
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
	}

	private void showViewBill(Object pk, String billFormId) {
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(billFormId);
		// 设置弹框的状态为查看
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setPkId(pk);
		this.getView().showForm(parameter);
	}

	private void addFilterListener() {
		BillList orderVersion = this.getControl("orderversion");
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String fStr = (String) fsp.getCustomParam("filterStr");
		// The listener is registered only when a filter string was passed.
		if (StringUtils.isNotEmpty(fStr)) {
			orderVersion.addSetFilterListener(new SetFilterListener() {
				public void setFilter(SetFilterEvent evt) {
					List<QFilter> fs = evt.getQFilters();
					fs.add(QFilter.fromSerializedString(fStr));
				}
			});
		}
	}
}
