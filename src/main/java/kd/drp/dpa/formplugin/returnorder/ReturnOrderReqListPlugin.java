/*
 * Lists return requests, defaults the customer filter to the user's owners, and drives a two-step
 * void. When the invalid operation starts, every selected row must have status A; the operation is
 * then cancelled and a modal asks for a reason. On confirm, the close callback sets that reason on
 * each selected bill and runs invalid on it. Hyperlinks open a bill in edit mode only while its
 * status is A, otherwise read-only.
 */
package kd.drp.dpa.formplugin.returnorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

public class ReturnOrderReqListPlugin extends MdrListPlugin {

	private static final String BILLSTATUS = "billstatus";
	/**
	 * Action ID linking the reason dialog to its handling in closedCallBack; both sides must use
	 * this same constant.
	 */
	private final static String CANCEL ="tblcancelbill";
	private final static String INVALID ="invalid";
	protected final static String VALID ="valid";

	public static final String INVALID_USER = "invaliduser";

	public static final String INVALID_DATE = "invaliddate";

	public static final String INVALID_REASON = "invalidreason";
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String operateKey = formOperate.getOperateKey();
		/**
		 * 单据作废时，页面输入作废原因
		 */
		// 选择执行的单据数据行主键
		Object[] selectIds = getSelectIds();
		// The selected IDs go into a set for the IN filter; this query runs before the operate key
		// is checked, so it executes for every operation.
		int length = selectIds.length;
		Set<Object> set = new HashSet<Object>(length);
		for (int i = 0; i < length; i++) {
			set.add(selectIds[i]);
		}
		// 获取实体选择数据的行实体集合  billstatus
		DynamicObjectCollection queryColl =
				QueryServiceHelper.query ("mdr_returnorder_req", BILLSTATUS, new QFilter[] {
						new QFilter ("id", "in", set)
				});
		if (StringUtils.equals(INVALID, operateKey)) {
			// 执行作废操作的几条列数据默认认同
			boolean isAllSaved = true;
			for (int i = 0; i < queryColl.size(); i++) {
				DynamicObject bill = queryColl.get(i);
				String billStatus = (String) bill.get(BILLSTATUS);
				// Any status other than A clears the flag: selecting rows with statuses A, A, B
				// gives false and blocks the void. An empty selection returns no rows and leaves
				// it true.
				if (!"A".equals(billStatus)) {
					isAllSaved = false;
				}
			}
			if (!isAllSaved) {
				this.getView().showTipNotification(ResManager.loadKDString("选择执行数据行中，单据状态必须全是暂存状态才能作废！","ReturnOrderReqListPlugin_0",
						"drp-dpa-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			Map<String, Object> param = new HashMap<>();
			param.put("message", ResManager.loadKDString("请填写作废原因！","ReturnOrderReqListPlugin_1",
					"drp-dpa-formplugin", new Object[0]));
			param.put("remark", ResManager.loadKDString("作废原因","ReturnOrderReqListPlugin_2",
					"drp-dpa-formplugin", new Object[0]));
			param.put("ismustinput", "true");
			// The dialog takes a mandatory remark and returns to closedCallBack under the CANCEL
			// action ID.
			this.showForm("mdr_operate_confirm", param, new CloseCallBack(this, CANCEL), ShowType.Modal);
			// The original operation is always cancelled here; the real void runs later from
			// closedCallBack once the user confirms.
			e.setCancel(true);
		}
	}


	@Override
	public void closedCallBack (ClosedCallBackEvent e) {
		super.closedCallBack (e);
		if (StringUtils.equals(CANCEL, e.getActionId())) {
			@SuppressWarnings("unchecked") Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
			// Closing the dialog without confirming returns no isconfirm of "true", so nothing is
			// voided.
			if (kd.drp.mdr.common.StringUtils.isNotEmpty(returnData) && "true".equals(returnData.get("isconfirm"))) {
				Object[] selectIds = getSelectIds();
				DynamicObject[] bills = BusinessDataServiceHelper.load(selectIds, this.getListModel().getDataEntityType());
				for (DynamicObject bill : bills) {
					// Each bill is reloaded by its id from the return-request entity before the
					// reason is written and invalid is invoked on it one at a time.
					bill = BusinessDataServiceHelper.loadSingle(bill.get("id"), "mdr_returnorder_req");
					bill.set(INVALID_REASON, returnData.get("remark"));
					OperationUtil.invokeOperation(bill, INVALID);
				}
				// The refresh and success tip run after the loop, whatever each invoked operation
				// returned.
				this.getListView().refresh();
				this.getListView().showSuccessNotification(ResManager.loadKDString("作废成功","ReturnOrderReqListPlugin_3",
						"drp-dpa-formplugin", new Object[0]));
			}
		}
	}

	// 设置基础单据列表过滤条件
	@Override
	public void filterContainerInit(FilterContainerInitArgs e){
		super.filterContainerInit(e);
		initFilter(e);
	}
	protected void initFilter (FilterContainerInitArgs e) {
		initOwnerFilterComboItem(e, "customer.name");
	}
	@Override
	public void setFilter (SetFilterEvent e) {
		super.setFilter(e);
		// 当用于根据列表多选数据生成新单据时，在处理是过滤条件选择
		if (!this.isLookup()) {
			this.getFilter (e);
		}
	}

	protected void getFilter (SetFilterEvent e) {
		List<QFilter> fs = e.getQFilters();
		// Indexed by property so the default owner filter is added only when the user has not
		// already filtered on customer.id.
		Map<String, QFilter> fsMap = new HashMap<String, QFilter>(fs.size());
		for (QFilter f : fs) {
			fsMap.put(f.getProperty(), f);
		}
		// 初始化过滤条件中可能没有相关字段的过滤值
		if (!fsMap.containsKey("customer.id")) {
			// This default uses getOwnerIDs, a different owner list from the authorized IDs used
			// elsewhere.
			QFilter filter = new QFilter("customer.id", "in", UserUtil.getOwnerIDs());
			fs.add(filter);
		}
	}

	@Override
	protected Object[] getSelectIds() {
		// Reads selection from the billlistap control, the list that the void flow and the close
		// callback both act on.
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		return selectedRows.getPrimaryKeyValues();
	}

	// List设为有效
	@Override
	public void afterDoOperation (AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey( );
		switch (operateKey) {
			// After valid the list is reloaded so the new status shows.
			case VALID:
				this.getListView().refresh();
		}
	}
	// 按单据状态以查看或编辑方式打开单据
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		Object pk = this.getListView().getFocusRowPkId();
		String entityName = this.getListModel().getDataEntityType().getName();
		// Only billstatus is loaded, which is all the mode choice needs.
		DynamicObject order = BusinessDataServiceHelper.loadSingle(pk, entityName, BILLSTATUS);
		// 获取退货接口信息中的单据状态
		String billstatus = order.getString(BILLSTATUS);
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(entityName);
		// Status A opens in EDIT; any other value, including null, opens in VIEW.
		if (!"A".equals(billstatus)) {
			parameter.setStatus(OperationStatus.VIEW);
		} else {
			parameter.setStatus(OperationStatus.EDIT);
		}
		parameter.setPkId(pk);
		this.getView().showForm(parameter);
		// Cancelling stops the platform's default open so only this tab is shown.
		evt.setCancel(true);
	}

}
