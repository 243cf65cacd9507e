/*
 * Backs the debt-bill list. Rows are limited to bills where the current user is the applicant or
 * the handler, plus the supplier's subsidiaries' bills when the default owner is an admin. Edit
 * requires every selected bill to be in status "0". Push-down, on desktop or mobile, requires a
 * non-empty selection, every bill in status "2" and no existing confirmation bill; it then opens
 * the confirmation form with the debt ids. When that form closes with the "downrefresh" action,
 * the list is refreshed. Double-clicking a bill that is not in status "0" opens it through the
 * view operation instead.
 */
package kd.drp.dpa.formplugin.money;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.CustomerAdminUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

public class MoneyDebtListPlugin extends MdrListPlugin {
	public static final String BTN_MODIFY ="btnmodify";
	public static final String BTN_DOWN ="btndown";
	public static final String DOUBLE_CLICK ="doubleclick";
	/**
	 * The mobile keys are registered as plain click controls, while the desktop push button is a
	 * toolbar item.
	 */
	public static final String PUSH_MOBLIE ="pushmobile";
	public static final String BTN_MOBLIE_MODIFY ="btnmbmodify";
	
	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners(new String[] {BTN_DOWN});
		addClickListeners(PUSH_MOBLIE,BTN_MOBLIE_MODIFY);
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// The source text is split on "-". A first segment of "MobileListView" keeps the mobile
		// list's own show style; all other sources open the bill modally.
		String source = e.getSource().toString();
		String[] sourceArray = source.split("-");
		if(sourceArray.length>0 && sourceArray[0].equals("MobileListView")) {
			return;
		}
		BillShowParameter parameter =e.getParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		Object ownerId=UserUtil.getDefaultOwnerID();
		Object userid = UserUtil.getUserID();
		boolean isAdmin=CustomerAdminUtil.isAdmin(ownerId);
		List<QFilter> qFilters = e.getQFilters();
		QFilter buyFilter = new QFilter("user.id", "=",userid);
		QFilter saleFilter = new QFilter("saler.id", "=",userid);
		// Applicant or handler: either match shows the row.
		buyFilter.or(saleFilter);
		if(isAdmin) {
			// Admins also see bills whose supplier is among the owner's authorized subsidiaries.
			QFilter adminFilter = new QFilter("supply", "in", CustomerUtil.getAuthSubsIds(ownerId));
			buyFilter.or(adminFilter);
		}
		qFilters.add(buyFilter);
		e.setQFilters(qFilters);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opString = evt.getItemKey();
		if(BTN_MODIFY.equalsIgnoreCase(opString)) {
			//验证
			modifyCheck(opString); 

		}else if(BTN_DOWN.equalsIgnoreCase(evt.getItemKey())) {
			//检验该状态的欠款单是否已经下推未审核的欠款确认单
			down(getSelectedRows(),opString);
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if(PUSH_MOBLIE.equals(key)) {
			// Mobile push-down is checked with the desktop push key, so both follow the same
			// status rule.
			downMobile(getSelectedRows());
		}else if(BTN_MOBLIE_MODIFY.equals(key)) {
			modifyCheck(BTN_MODIFY);
		}
	}
	
	public void listRowDoubleClick(ListRowClickEvent evt) {
		ListSelectedRowCollection selectRows = ((IListView)this.getView()).getSelectedRows();
		// If any selected bill is not in status "0", default opening is cancelled and the view
		// operation runs instead.
		if(!debtstatus(selectRows,DOUBLE_CLICK)){
			evt.setCancel(true);
			getView().invokeOperation("view");
		}
	}
	
	private boolean debtstatus(ListSelectedRowCollection selectRows,String opString) {
		boolean status = true;
		// An equality filter over the array of selected primary keys loads every selected bill.
		QFilter qFilter = new QFilter("id","=",selectRows.getPrimaryKeyValues());
		QFilter[] filters= {qFilter};
		DynamicObject[] debts=BusinessDataServiceHelper.load("mdr_money_debt", "status", filters);
		if(debts!=null) {
			for (DynamicObject debt : debts) {
				// Edit and double-click need status "0", and push-down needs "2". One mismatching
				// bill makes the result false: for push-down on bills with statuses "2" and "0",
				// it returns false.
				if(BTN_MODIFY.equalsIgnoreCase(opString) && !debt.get("status").equals("0")
				   || DOUBLE_CLICK.equalsIgnoreCase(opString) && !debt.get("status").equals("0")){
					status = false;
				}else if(BTN_DOWN.equalsIgnoreCase(opString) && !debt.get("status").equals("2")) {
					status = false;
				}
			}
		}
		// An unknown operation key, or no loaded bills, leaves the result true.
		return status;
	}
	
	private boolean isNotDown(Object[] debtid) {
		boolean notDown = true;
		QFilter qFilter=new QFilter("debtid", "=", debtid);
		QFilter[] filters = {qFilter};
		DynamicObject[] ensures =BusinessDataServiceHelper.load("mdr_money_ensure", "id,debtid",filters);
			// Any confirmation bill that references any selected debt counts as already pushed.
			if(ensures.length>0){
				notDown = false;
			}
		return notDown;
	}
	
	private void down(ListSelectedRowCollection selectRows,String opString) {
		Object[] debtIds = selectRows.getPrimaryKeyValues();
		// Throws before the form is built, so a failed check opens nothing.
		downCheck(selectRows,opString);
		//单据模板标识，或动态表单的Key
		FormShowParameter parameter= new FormShowParameter();
		parameter.setFormId("mdr_money_ensure");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey(BTN_DOWN);
		// The confirmation form receives the debt ids as its "id" custom parameter.
		parameter.setCustomParam("id", debtIds);
		// This action id is matched in closedCallBack to refresh the list.
		CloseCallBack closeCallBack = new CloseCallBack(this, "downrefresh");
		parameter.setCloseCallBack(closeCallBack);
		parameter.setParentFormId("mdr_money_debt");
		this.getView().showForm(parameter);

	}
	
	public void downMobile(ListSelectedRowCollection selectRows) {
		Object[] debtIds = selectRows.getPrimaryKeyValues();
		downCheck(selectRows,BTN_DOWN);
		//单据模板标识，或动态表单的Key
		MobileFormShowParameter parameter= new  MobileFormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setFormId("mdr_money_ensure_mob");
		// The mobile confirmation opens as a new bill in a floating window.
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParam("id", debtIds);
		CloseCallBack closeCallBack = new CloseCallBack(this, "downrefresh");
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);

	}
	
	protected final ListSelectedRowCollection getSelectedRows() {
		BillList billList= this.getControl("billlistap");
		return billList.getSelectedRows();
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if("downrefresh".equalsIgnoreCase(closedCallBackEvent.getActionId())){
			getView().invokeOperation("refresh");
		}

	}
	
	private void modifyCheck(String opString) {
		// The selection is read again for each check from the "billlistap" list control.
		if(getSelectedRows().size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要编辑的数据", "MoneyDebtListPlugin_0", "drp-dpa-formplugin", new Object[0]));
		}
		
		if(!debtstatus(getSelectedRows(),opString)) {
			throw new KDBizException(ResManager.loadKDString("只有保存状态下的才能编辑！", "MoneyDebtListPlugin_1", "drp-dpa-formplugin", new Object[0]));
		}
	}
	
	private void downCheck(ListSelectedRowCollection selectRows,String  opString) {
		Object[] debtIds = selectRows.getPrimaryKeyValues();
		
		// The checks run in order: empty selection, then status, then existing confirmation. The
		// first failure throws.
		if(selectRows.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要下推的数据！", "MoneyDebtListPlugin_2", "drp-dpa-formplugin", new Object[0]));
		}
		
		if(!debtstatus(selectRows,opString)) {
			throw new KDBizException(ResManager.loadKDString("只有已审核状态的才能下推！", "MoneyDebtListPlugin_3", "drp-dpa-formplugin", new Object[0]));
		}
		
		if(!isNotDown(debtIds)) {
			throw new KDBizException(ResManager.loadKDString("该数据已经下推！", "MoneyDebtListPlugin_4", "drp-dpa-formplugin", new Object[0]));
		}
	}
	
}
