/*
 * Mobile form base built on MdrFormPlugin. It reads custom parameters, tests the view status and
 * wraps field access under fixed keys: customer, warehouse, consigneeaddress, receipt, region and
 * saler. Unlike the bill base, its getId never returns null.
 */
package kd.drp.mdr.formplugin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/**
 * 渠道移动端表单插件基类。
 */
public class MdrFormMobPlugin extends MdrFormPlugin {

	protected static final BigDecimal ONE = BigDecimal.ONE;
	protected static final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * 打开页面时传入的参数。
	 */
	public Object getParameter(String key) {
		return getView().getFormShowParameter().getCustomParam(key);
	}

	/**
	 * 是否只查看。
	 */
	public boolean isView() {
		return OperationStatus.VIEW == getView().getStatus();
	}

	/**
	 * 是否编辑状态。
	 */
	public boolean isEdit() {
		return OperationStatus.EDIT == getView().getStatus();
	}

	/**
	 * 页面是否为新建单据而打开（没有传入单据主键）。
	 */
	public boolean isNewCreate() {
		FormShowParameter parameter = getView().getFormShowParameter();
		// Any show parameter that is not a BillShowParameter counts as new; a BillShowParameter
		// counts as new only when its pk id is null.
		return !(parameter instanceof BillShowParameter) || ((BillShowParameter) parameter).getPkId() == null;
	}

	/**
	 * 单据主键；未保存时为 0。
	 */
	public Object getId() {
		Object id = getModel().getDataEntity().getPkValue();
		// Gives Long 0 while the pk is still null, so callers get a non-null id before the first
		// save.
		return id == null ? Long.valueOf(0L) : id;
	}

	/**
	 * 创建列表数据源事件所属控件的标识。
	 */
	public String getKeyFromEvent(BeforeCreateListDataProviderArgs e) {
		// The event source is cast to Control and must be the list control that raised the event.
		return ((Control) e.getSource()).getKey();
	}

	public void setF7Value(String key, Object value) {
		setValue(key, value);
	}

	public void setF7Value(String key, Object value, int row) {
		setValue(key, value, row);
	}

	public DynamicObject getCustomerF7Value() {
		return getF7Value("customer");
	}

	public Object getWareHouseF7PKValue() {
		return getF7PKValue("warehouse");
	}

	public void setWareHouseF7Value(Object warehouseId) {
		setF7Value("warehouse", warehouseId);
	}

	public DynamicObject getConsigneeAddressF7Value() {
		return getF7Value("consigneeaddress");
	}

	public void setConsigneeAddressF7Value(Object addressId) {
		setF7Value("consigneeaddress", addressId);
	}

	public void setReceiptF7Value(Object receiptId) {
		setF7Value("receipt", receiptId);
	}

	public void setRegionF7Value(Object regionId) {
		setF7Value("region", regionId);
	}

	public void setSalerF7Value(Object salerId) {
		setF7Value("saler", salerId);
	}

	public Date getDateFieldValue(String key) {
		// Casts directly, so the field must hold a Date or null; any other value throws
		// ClassCastException.
		return (Date) getValue(key);
	}

	public void setDateFieldValue(String key, Date value) {
		setValue(key, value);
	}

	public String getTextFieldValue(String key) {
		// Same rule as for dates: a non-String value in the field throws ClassCastException.
		return (String) getValue(key);
	}

	public void setTextFieldValue(String key, String value) {
		setValue(key, value);
	}
}
