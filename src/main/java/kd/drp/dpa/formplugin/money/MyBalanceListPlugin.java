/*
 * Backs the customer-balance list. Rows are limited to balances whose customer is one of the
 * current user's owners. The supplier-name filter gets a choice list of the suppliers those owners
 * are authorized for, and the customer-name filter is filled by the inherited helper. Hyperlinks
 * and double-clicks do nothing. After the "checkdetail" operation with exactly one row selected,
 * it opens a list of receiving bills for that balance's supplier and customer, limited to the
 * receiving types listed here.
 */
package kd.drp.dpa.formplugin.money;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

public class MyBalanceListPlugin extends MdrListPlugin {
	
	
	protected static final String CHECKDETAIL = "checkdetail";
	
	protected static final  List<String>  RECEVTYPE_TO_VIEW= Arrays.asList("0","1","4","5");

	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		//只能查到当前用户所属客户的余额
		QFilter f=new QFilter("customer","in",UserUtil.getOwnerIDs());
		qFilters.add(f);
		e.setQFilters(qFilters);
	} 
	
	public void filterContainerInit(FilterContainerInitArgs e) {
		String ownerFilterkey="owner.name";//供货商	
		List<FilterColumn> columns = e.getFilterContainerInitEvent().getCommonFilterColumns();
		CommonFilterColumn col ;
		for (FilterColumn column : columns) {
			// Only the first column on the supplier-name field gets the items; the loop stops
			// there.
			if (ownerFilterkey.equals(column.getFieldName())) {
				col = (CommonFilterColumn) column;
				List<ComboItem> comboItems = getCustomerComboItem();
				col.setComboItems(comboItems);
				break;
			}
		}      
		initOwnerFilterComboItem(e,"customer.name");//客户
	}

	protected List<ComboItem> getCustomerComboItem() {
		List<ComboItem> comboItems = new ArrayList<>();
		Set<Object>  ownerIDs = new HashSet<>();
		// The set merges the authorized owners of every owner id and drops duplicates.
		for(Object customerid : this.getOwnerIDs()) {
			ownerIDs.addAll(CustomerUtil.getAuthOwnerIDs(customerid));
		}
		
		QFilter f =new QFilter("id","in",ownerIDs);
		DynamicObjectCollection owners = QueryServiceHelper.query("mdr_customer", "id,name", f.toArray());
		ComboItem item=null;
		for (DynamicObject owner : owners) {
			item=new ComboItem();
			// The customer id serves as both the item id and its value, and the name is the
			// caption.
			item.setId(String.valueOf(owner.get("id")));
			item.setValue(String.valueOf(owner.get("id")));
			item.setCaption(new LocaleString(owner.getString("name")));
			comboItems.add(item);
		}
		return comboItems;
	}
	
	//点击列表超链接后事件，取消默认处理
	public void billListHyperLinkClick(HyperLinkClickArgs evt){
		evt.setCancel(true);
	}
	
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Double-click is cancelled too, so details are reached only through the checkdetail
		// operation.
		evt.setCancel(true);
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String key = e.getOperateKey();
		switch(key) {
		case CHECKDETAIL:
			// Throws unless exactly one row is selected, and that row's id is the balance primary
			// key.
			Object id = getSelectedOrderIds(true)[0];
			showReceivingBillView(id);
			break;
		}
	}

	protected void showReceivingBillView(Object balancePK) {
		DynamicObject balanceInfo = BusinessDataServiceHelper.loadSingle(balancePK,"mdr_balance");
		// Reads the supplier and customer ids from the loaded balance.
		Object ownerPK = balanceInfo.getDynamicObject("owner").get("id");
		Object customerPK = balanceInfo.getDynamicObject("customer").get("id");
		showReceivingBillView(ownerPK,customerPK);
	}

	/**
	*@see:当前客户所属供应商
	*@see:当前经销商
	*/
	protected void showReceivingBillView(Object ownerPK,Object customerPK) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId("bos_list");//列表ID
		parameter.setBillFormId("mdr_money_receiveinh");//查看单据ID
		// Receiving bills must match the supplier, match the customer as the contact customer, and
		// have one of the listed receiving types.
		QFilter f= new QFilter("owner", "=", ownerPK);
		f.and("contactscustomer","=",customerPK);
		f.and("receivingtype","in", RECEVTYPE_TO_VIEW);
		
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setFilter(f);
		parameter.setListFilterParameter(listFilterParameter);
		this.getView().showForm(parameter);
	}
	
	protected Object[] getSelectedOrderIds(boolean isSingle) {
		Object[] ids =  getSelectIds();
		int size = ids.length;
		// No selection always fails, and more than one fails only when a single row is required.
		if(size == 0) throw new KDBizException(ResManager.loadKDString("请选择一条记录！","MyBalanceListPlugin_0","drp-dpa-formplugin",new Object[0]));
		if(isSingle && size >1) throw new KDBizException(ResManager.loadKDString("只能选择一条记录！","MyBalanceListPlugin_1","drp-dpa-formplugin",new Object[0]));
		return ids;
	}
}
