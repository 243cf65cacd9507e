/*
 * Drives the list of sale orders as seen by the ordering customer. Rows are limited by customer
 * owner and by the order statuses of the selected filter tab, and single orders open in new tabs
 * whose page ids are kept in the page cache so the same order is not opened twice.
 * beforeDoOperation validates operations or intercepts them: invalid and withdraw are cancelled
 * and replaced by modal dialogs whose results come back through closedCallBack, which then runs
 * the real operation on reloaded orders. afterDoOperation sends allot and amount messages, opens
 * follow-up pages for successful operations and refreshes the list. checksubmit is replaced by a
 * stock check that either submits directly, asks for confirmation through confirmCallBack, or
 * blocks with an error.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.ShortMessageUtil;
import kd.drp.mdr.common.WFXOrderType;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.handler.OrderOperateLogHandler;
import kd.drp.mdr.common.handler.SaleOrderHandler;
import kd.drp.mdr.common.status.DispatchOrderConfirmStatus;
import kd.drp.mdr.common.status.SaleOrderConfirmStatus;
import kd.drp.mdr.common.status.SaleOrderReceStatus;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.CustomerParamsUtil;
import kd.drp.mdr.common.util.ItemStoreUtil;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.common.util.OrderExportUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 分销销售订单列表插件
 */
public class PurOrderNewListPlugin extends MdrListPlugin implements TabSelectListener {

	protected static final String F_billno = "billno";
	/** 跳转至发货单 */
	protected static final String TO_DELIVERY = "todelivery";
	/** 签收 */
	protected static final String TO_SIGN = "tosign";
	/** 评价 */
	protected static final String TO_EVALUATE = "toevaluate";
	/** 支付页面 */
	protected static final String TO_PAY = "topay";
	/** 订单同步 */
	protected static final String TO_SYNC = "tosync";
	/** 变更 */
	protected static final String TO_CHANGE = "change";
	/** 私下变更 */
	protected static final String TO_MODIFY = "privatemodify";

	/**
	 * Operation key that, after success, opens the debt form modally for the one selected order.
	 */
	protected static final String TO_GENERATION = "generation";
	/** 跳转订单分配页面 */
	protected static final String TO_ALLOT = "toallot";
	/** 操作日志 */
	protected static final String TO_OPLOG = "oplog";
	/** 导出 */
	protected static final String TO_EXPORT = "exportexcel";
	/** 作废 */
	protected static final String TO_INVALID = "invalid";
	/** 手动更新分货消息状态为已确认 */
	protected static final String TO_DISPATCHCONFIRM = "dispatchconfirm";
	/** 双击事件 */
	protected static final String TO_SHOWSALEORDERINFO = "showSaleOrderInfo";

	/**
	 * Operation key checked in beforeDoOperation: the order must be in status J, K, C or D, or the
	 * operation is stopped with an exception.
	 */
	protected static final String PUSH_OEM = "pushoem";

	/**
	 * Action id handled in closedCallBack together with unsubmit, unaudit, delete and withdraw,
	 * using the ids and remark returned by the confirm dialog.
	 */
	protected static final String TO_VALID = "valid";

	protected static final String UNSUBMIT = "unsubmit";

	protected static final String UNAUDIT = "unaudit";

	protected static final String DELETE = "delete";

	protected static final String WITHDRAW = "withdraw";

	protected static final String SUBMIT = "submit";

	/**
	 * Cancelled in beforeDoOperation and replaced by orderInventoryCheck, which invokes SUBMIT
	 * itself once the check passes or the user confirms.
	 */
	private static final String OP_CHECKSUBMIT = "checksubmit";

	/** 推送下游 */
	protected static final String PUSH_DISPATCH_ORDER = "pushdispatchorder";
	/** 推送下游 */
	protected static final String PUSH_LOGISTIC_SEND = "pushlogisticssend";
	/** 已分配消息 */
	protected static final String SEND_ALLOT_MSG = "sendallotmsg";
	/** 已收款消息 */
	protected static final String SEND_AMOUNT_MSG = "sendamountmsg";
	/** 刷新 */
	protected static final String RE_FRESH = "refresh";
	/** 导出列表所选字段信息 */
	protected static final String EXPORT_BY_LISTSELECT = "exportlistbyselectfields";

	/**
	 * The owner field name is set before the parent builds its filters, then the customer filter
	 * and the tab filter are appended to the same QFilter list of the event.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {

		setFilterName();
		super.setFilter(e);
		createListFilter(e);
	}

	/**
	 * Subclasses can override this to filter on another owner path; in this class the owner is the
	 * order's customer.
	 */
	protected void setFilterName() {
		this.setFilterOwnerName("customer.id");
	}

	protected void createListFilter(SetFilterEvent e) {
		this.createFilter(e);
		createTabFilter(e);
	}

	protected boolean isNeedCahceOwner() {
		return true;
	}

	/**
	 * Fills the owner filter combo with customer names, matching the customer.id owner field set
	 * in setFilterName.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		initOwnerFilterComboItem(e, "customer.name");
	}

	/**
	 * Registering for filtertab is what makes tabSelected run when the user switches tabs.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addTabSelectListener(this, "filtertab");
	}

	/**
	 * Adds a customer in-filter built from getOwnerIDs() only when the map from filter2Map has no
	 * entry under owner.id; otherwise the existing filters are left as they are.
	 */
	private void createFilter(SetFilterEvent e) {
		List<QFilter> fs = e.getQFilters();
		Map<String, QFilter> fsMap = filter2Map(fs);
		String key = "owner.id";
		if (!fsMap.containsKey(key)) {
			fs.add(new QFilter("customer", "in", getOwnerIDs()));
		}
	}

	/**
	 * Reached from afterDoOperation after a successful topay; in this class it throws a
	 * KDBizException, so no payment page is opened. Subclasses may override it.
	 */
	protected void toPayPage() {
		throw new KDBizException(ResManager.loadKDString("要货方暂不允许操作",
				"PurOrderNewListPlugin_0", "drp-dpa-formplugin", new Object[0]));
	}

	/**
	 * 超链接点击事件
	 * 
	 * @param evt
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Opens the focused row's order read-only, and cancelling the event suppresses the default
		// hyperlink behaviour.
		Object pk = getListView().getFocusRowPkId();
		checkAndShowViewBill(pk, true);
		evt.setCancel(true);
	}

	/**
	 * 双击事件
	 * 
	 * @param evt
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Same path as the hyperlink click, so a double click on an already open order only shows
		// a message.
		Object pk = getListView().getFocusRowPkId();
		checkAndShowViewBill(pk, true);
		evt.setCancel(true);
	}

	/**
	 * 查询是否存在某一个view界面
	 * 
	 * @param pk
	 * @param operation
	 * @return
	 */
	private String getExistPage(Object pk, String operation) {
		// The key joins a fixed prefix, the operation and the pk; for example operation view and
		// pk 100 give exsistPageview100, so the view and allot pages of one order are tracked
		// apart.
		String key = "exsistPage" + operation + pk;
		return this.getPageCache().get(key);
	}

	/**
	 * 缓存当前打开销售订单的view界面ID
	 * 
	 * @param pk
	 * @param pageId
	 * @param operation
	 */
	private void cachePageId(Object pk, String pageId, String operation) {
		// Must build exactly the same key as getExistPage, or the duplicate-page check stops
		// finding the page.
		String key = "exsistPage" + operation + pk;
		this.getPageCache().put(key, pageId);
	}

	/**
	 * 查看销售订单
	 * 
	 * @param pk
	 * @param isView
	 */
	private void checkAndShowViewBill(Object pk, boolean isView) {

		// The cached page id is looked up for this order and asked of the parent view; a non-null
		// child view means that tab is still open, so a second one is not shown.
		String operation = "view";
		String pageId = getExistPage(pk, operation);
		IFormView view = this.getView().getParentView();
		IFormView childView = view.getView(pageId);
		if (childView != null) {
			// 该销售订单已打开，请勿重复操作
			getView().showMessage(ResManager.loadKDString("该订单已打开！", "PurOrderNewListPlugin_1", "drp-dpa-formplugin", new Object[0]));
			return;
		}
		// The new page id overwrites any earlier entry for the same pk and operation.
		pageId = showViewBill(pk, isView);
		cachePageId(pk, pageId, operation);

	}

	/**
	 * 显示销售订单view界面
	 * 
	 * @param pk
	 * @param isView
	 * @return
	 */
	private String showViewBill(Object pk, boolean isView) {
		// Opens in a new main tab with the list's own entity as form id, in VIEW or EDIT status
		// per isView; the TO_SHOWSALEORDERINFO close callback makes closedCallBack refresh the
		// list.
		BillShowParameter parameter = new BillShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(this.getListModel().getDataEntityType().getName());
		if (isView) {
			parameter.setStatus(OperationStatus.VIEW);
		} else {
			parameter.setStatus(OperationStatus.EDIT);
		}
		parameter.setPkId(pk);
		parameter.setCloseCallBack(new CloseCallBack(this, TO_SHOWSALEORDERINFO));

		this.getView().showForm(parameter);

		// The page id is read from the parameter after showForm and is what the caller caches.
		return parameter.getPageId();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case PUSH_DISPATCH_ORDER: {
			boolean isDispatch = SysParamsUtil.isDispatch();
			if (!isDispatch) {
				throw new KDBizException(ResManager.loadKDString("请开启参数--是否启用分货流程",
						"PurOrderNewListPlugin_2", "drp-dpa-formplugin", new Object[0]));
			}
			// Called only for its check, which throws when zero or several rows are selected; the
			// returned ids are not used here.
			getSelectedOrderIds(true);
			break;
		}
		case TO_PAY: {
			getSelectedOrderIds(true);
			break;
		}
		/*
		 * invalid：作废 checksubmit：检查后提交 pushoem：推OEM
		 */
		case TO_INVALID: {
			// Requires exactly one selected row, and the status is re-read from the database
			// rather than taken from the list row.
			Object selectedOrderId = getSelectedOrderId();
			Map<String, Object> param = new HashMap<>();
			DynamicObject order = QueryServiceHelper.queryOne(this.getModelName(), "orderstatus",
					new QFilter("id", "=", selectedOrderId).toArray());
			// A null result means the order no longer exists in the database, so the user is asked
			// to refresh.
			if (order == null) {
				e.setCancel(true);
				getView().showMessage(ResManager.loadKDString("单据不存在，请刷新",
						"PurOrderNewListPlugin_3", "drp-dpa-formplugin", new Object[0]));
				break;
			}
			String orderStatus = order.getString("orderstatus");
			if (!SaleOrderStatus.TEMP_SAVE.getFlagStr().equals(orderStatus)) {
				e.setCancel(true);
				getView().showMessage(ResManager.loadKDString("暂存状态的单据才能作废！",
						"PurOrderNewListPlugin_4", "drp-dpa-formplugin", new Object[0]));
				break;
			}
			// The invalid dialog receives the order id and returns it with isconfirm and detail to
			// closedCallBack under action id invalid, which performs the invalidation.
			param.put("orderid",selectedOrderId);
			showForm("mdr_saleorder_invalid", param, new CloseCallBack(this, TO_INVALID),
					ShowType.Modal);
			// Cancelled so that the operation itself does not run now; it runs only after the
			// dialog is confirmed.
			e.setCancel(true);
			break;
		}
		// Several rows may be selected here, but at least one is required.
		case WITHDRAW: {
			/*
			 * 撤销
			 */
			Object[] selectedOrderIds = getSelectedOrderIds(false);
			String opMessage = OrderOperateLogHandler.getOpMessage(key);
			if(key.equals(WITHDRAW)) {
				// 如果分货状态为已分货待确认这撤销时提示
				StringBuilder tips = new StringBuilder();
				DynamicObjectCollection orders = QueryServiceHelper.query(this.getModelName(), "confirmstatus,billno",
						new QFilter("id","in",selectedOrderIds).toArray());
				for(DynamicObject orderInfo : orders) {
					// Bill numbers of orders whose confirmstatus is C are collected; with 001 and
					// 002 the trailing comma is cut and the message names 001,002 between the two
					// loaded texts.
					if("C".equals(orderInfo.getString("confirmstatus"))) {
						tips.append(orderInfo.get("billno")).append(',');
					}
				}
				if(tips.length() != 0) {
					opMessage = ResManager.loadKDString("订单",
							"PurOrderNewListPlugin_5", "drp-dpa-formplugin", new Object[0])+tips.substring(0, tips.length() - 1) + ResManager.loadKDString("分货消息已确认，确认撤销订单？",
									"PurOrderNewListPlugin_6", "drp-dpa-formplugin", new Object[0]);
				}
			}
			Map<String, Object> param = new HashMap<>();
			param.put("message", opMessage);
			param.put("ids", selectedOrderIds);
			// The confirm dialog returns isconfirm, remark and ids to closedCallBack under this
			// operation key, which then runs withdraw on the loaded orders.
			showForm("mdr_operate_confirm", param, new CloseCallBack(this,key),ShowType.Modal);
			e.setCancel(true);
			break;
		}
		case OP_CHECKSUBMIT: {
			// Cancelled before the check so the checksubmit operation never runs; submission
			// happens only through invokeOperation(SUBMIT).
			e.setCancel(true);
			/* 检查提交 */
			orderInventoryCheck();
			break;
		}
		case PUSH_OEM: {
			// Reads only orderstatus from bbc_saleorder, not from the list's model; any status
			// outside the four listed throws and stops the operation.
			Object id = getSelectedOrderId();
			DynamicObject saleorderInfo = BusinessDataServiceHelper.loadSingle(id,"bbc_saleorder","orderstatus");
			String orderstatus = saleorderInfo.getString("orderstatus");
			switch (orderstatus) {
			case "J":
			case "K":
			case "C":
			case "D":
				break;
			default:
				throw new KDBizException(ResManager.loadKDString("只有待分货、待发货、部分分货、部分发货的订单才能关联生成OEM订单",
						"PurOrderNewListPlugin_7", "drp-dpa-formplugin", new Object[0]));
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// The message cases run first and regardless of the operation result; the second switch
		// runs only when getOperationResult reports success.
		String key = e.getOperateKey();
		switch (key) {
		case SEND_ALLOT_MSG:
			sendAllotMsg();
			break;
		case SEND_AMOUNT_MSG:
			sendAmountMsg();
			break;
		default:
			break;
		}
		if (getOperationResult(e)) {
			switch (key) {
			case TO_DELIVERY:
				toDeliveryPage();
				break;
			case TO_ALLOT:
				toAllotPage();
				break;
			case TO_SIGN:
				toSignPage();
				break;
			case TO_GENERATION:
				toGeneration();
				break;
			case TO_EVALUATE:
				toEvaluate();
				break;
			case TO_PAY: {
				toPayPage();
				break;
			}
			case TO_CHANGE:
				// 变更
				getView().invokeOperation("modify");
				break;
			case TO_MODIFY: {
				// checkAndShowViewBill caches under operation view in both modes, so an order
				// already open read-only also blocks opening it for edit.
				Object[] pk = getSelectedOrderIds(true);
				checkAndShowViewBill(pk[0], false);
				break;
			}
			case PUSH_DISPATCH_ORDER: {
				/* 当 传递下游之后 查询当前列表中分货订单列表 并展示 */
				Object[] saleorderids = getSelectedOrderIds(false);
				// Ids are turned into strings to filter dispatch orders whose item entries point
				// back to a selected order; for example orders 11 and 12 give
				// itementry.sourcebillid in 11, 12.
				List<String> soids = new ArrayList<>(saleorderids.length);
				for (Object id : saleorderids) {
					soids.add(id.toString());
				}
				List<QFilter> tbFilters = new ArrayList<QFilter>();
				tbFilters.add(new QFilter("itementry.sourcebillid", "in", soids));
				ListFilterParameter filter = new ListFilterParameter();
				filter.setQFilters(tbFilters);
				toDispatchOrder(filter);
				break;
			}
			case PUSH_LOGISTIC_SEND:
				toLogisticsSend();
				break;
			case TO_SYNC:
			case "cancelsync":
			case "confirmchange":
				getView().invokeOperation("refresh");
				break;
			case WITHDRAW:
				getView().invokeOperation("refresh");
				break;
			case TO_EXPORT: {
				Object[] pks = getSelectedOrderIds(false);
				// Exports every selected row as a sale order; at least one row is required.
				OrderExportUtil.create(getView()).export(pks, WFXOrderType.SALE_ORDER);
				break;
			}
			case TO_OPLOG:
				// Opens the operation log list in a new tab, filtered to this order id and
				// ordertype saleorder.
				Object id = getSelectedOrderId();
				ListShowParameter parameter = new ListShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setFormId("bos_list");
				parameter.setBillFormId("mdr_order_op_log");
				QFilter f = new QFilter("orderid", "=", id);
				f.and("ordertype", "=", "saleorder");
				ListFilterParameter listFilterParameter = new ListFilterParameter();
				listFilterParameter.setFilter(f);
				parameter.setListFilterParameter(listFilterParameter);
				getView().showForm(parameter);
				break;
			case TO_DISPATCHCONFIRM:
				// 手动新增一条分货确认单据
				id = getSelectedOrderId();
				// Only an order whose confirmstatus equals ALLOTSENDED may be confirmed by hand;
				// otherwise it throws. A new mdr_dispatch_confirm record pointing at the order is
				// then saved through the save operation.
				DynamicObject saleorder = QueryServiceHelper.queryOne(this.getModelName(), "confirmstatus",
						new QFilter("id", "=", id).toArray());
				String confirmstatus = saleorder.getString("confirmstatus");
				if (!SaleOrderConfirmStatus.ALLOTSENDED.getFlagStr().equals(confirmstatus)) {
					throw new KDBizException(ResManager.loadKDString("销售订单确认状态不为分货待确认，不需要确认！",
							"PurOrderNewListPlugin_8", "drp-dpa-formplugin", new Object[0]));
				}
				DynamicObject dispatchOrder = BusinessDataServiceHelper.newDynamicObject("mdr_dispatch_confirm");
				dispatchOrder.set("billid", id);
				dispatchOrder.set("remark", ResManager.loadKDString("手动确认！",
						"PurOrderNewListPlugin_9", "drp-dpa-formplugin", new Object[0]));
				dispatchOrder.set("ordertype", "dispatchorder");
				OperationUtil.invokeOperation(dispatchOrder, "save");
				break;
			}
		}

		// Every key except refresh and exportlistbyselectfields refreshes the list, whether or not
		// the operation succeeded.
		if (!key.equals(RE_FRESH) && !key.equals(EXPORT_BY_LISTSELECT)) {
			getListView().refresh();
		}
	}

	/**
	 * Sends one order at a time; an order that fails checkCanSendAllotMsg is skipped without
	 * stopping the others.
	 */
	protected void sendAllotMsg() {
		Object[] saleorderids = getSelectedOrderIds(false);

		for (Object saleorderid : saleorderids) {
			sendAllotMsg(saleorderid);
		}
	}

	protected void sendAllotMsg(Object saleorderid) {
		// The confirm status is set on the loaded order, the linked dispatch order's confirm
		// status is written back, then the order is saved and the short message is sent.
		DynamicObject saleorder = BusinessDataServiceHelper.loadSingle(saleorderid, this.getModelName(),
				"id,orderstatus,confirmstatus");
		if (!checkCanSendAllotMsg(saleorder)) {
			return;
		}
		saleorder.set("confirmstatus", SaleOrderConfirmStatus.ALLOTSENDED.getFlagStr());
		// 向分销订单回写状态
		SaleOrderUtil.unWriteDispatchOrderConfirmStatus(saleorderid, DispatchOrderConfirmStatus.ALLOTSENDED.getFlagStr());
		SaveServiceHelper.save(new DynamicObject[] { saleorder });
		ShortMessageUtil.sendDispatchOrderMsg(saleorderid);
	}

	protected boolean checkCanSendAllotMsg(DynamicObject saleorder) {

		String orderStatus = saleorder.getString("orderstatus");
		String confirmStatus = saleorder.getString("confirmstatus");
		// Passes only when orderstatus is DISPATCHED or PENDING_DELIVERY and confirmstatus is
		// ALLOTSENDED or EMPTY, so the message may be sent again for an order already marked as
		// sent.
		if (!(orderStatus.equals(SaleOrderStatus.DISPATCHED.getFlagStr()) || orderStatus.equals(SaleOrderStatus.PENDING_DELIVERY.getFlagStr()))
				|| !(confirmStatus.equals(SaleOrderConfirmStatus.ALLOTSENDED.getFlagStr())
						|| confirmStatus.equals(SaleOrderConfirmStatus.EMPTY.getFlagStr()))) {
			return false;
		}

		return true;
	}

	protected void sendAmountMsg() {
		// When the parameter is off, the whole batch is refused before any order is read.
		if (!SysParamsUtil.isNeedConfirmOrderAmount()) {
			throw new KDBizException(ResManager.loadKDString("订单应收是否需要客户确认 参数未开启",
					"PurOrderNewListPlugin_10", "drp-dpa-formplugin", new Object[0]));
		}
		Object[] saleorderids = getSelectedOrderIds(false);

		for (Object saleorderid : saleorderids) {
			sendAmountMsg(saleorderid);
		}
	}

	/**
	 * Same order of steps as sendAllotMsg, but with the amount statuses and the amount message.
	 */
	protected void sendAmountMsg(Object saleorderid) {
		DynamicObject saleorder = BusinessDataServiceHelper.loadSingle(saleorderid, this.getModelName(),
				"id,amountstatus,confirmstatus");
		if (!checkCanSendAmountMsg(saleorder)) {
			return;
		}
		saleorder.set("confirmstatus", SaleOrderConfirmStatus.AMOUNTSENDED.getFlagStr());
		SaleOrderUtil.unWriteDispatchOrderConfirmStatus(saleorderid, DispatchOrderConfirmStatus.AMOUNTSENDED.getFlagStr());
		SaveServiceHelper.save(new DynamicObject[] { saleorder });
		ShortMessageUtil.sendAmountOrderMsg(saleorderid);
	}

	protected boolean checkCanSendAmountMsg(DynamicObject saleorder) {

		String amountStatus = saleorder.getString("amountstatus");
		String confirmStatus = saleorder.getString("confirmstatus");
		// Passes when amountstatus is ALREADY_RECE and confirmstatus is anything other than
		// AMOUNTCONFIRMED, so repeated sends are allowed until the amount is confirmed.
		if (!amountStatus.equals(SaleOrderReceStatus.ALREADY_RECE.getFlagStr())
				|| confirmStatus.equals(SaleOrderConfirmStatus.AMOUNTCONFIRMED.getFlagStr())) {
			return false;
		}

		return true;
	}

	/**
	 * Shows the dispatch order list in a new main tab, limited by the given filter.
	 */
	private void toDispatchOrder(ListFilterParameter filter) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId("mdr_dispatch_order");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setListFilterParameter(filter);
		getView().showForm(parameter);
	}

	private void toAllotPage() {
		Object[] ids = getSelectedOrderIds(true);
		if (ids.length == 0 || ids.length > 1) {
			// 只能勾选一条记录进行分配！
			getView().showMessage(ResManager.loadKDString("只能勾选一条记录进行分配！",
					"PurOrderNewListPlugin_11", "drp-dpa-formplugin", new Object[0]));
			return;
		}
		Object pk = ids[0];
		String operation = "allot";
		// Operation allot keeps the allot page separate from the view page of the same order; the
		// refresh close callback reloads the list when the page closes.
		String pageId = getExistPage(pk, operation);
		IFormView view = this.getView().getParentView();
		IFormView childView = view.getView(pageId);
		if (childView != null) {
			getView().showMessage(ResManager.loadKDString("该销售订单分配页面已打开！",
					"PurOrderNewListPlugin_12", "drp-dpa-formplugin", new Object[0]));
			return;
		}
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("mdr_allot_order");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("toallot");
		parameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
		parameter.setCustomParam("orderid", pk);
		getView().showForm(parameter);
		pageId = parameter.getPageId();
		cachePageId(pk, pageId, operation);

	}

	private void toLogisticsSend() {
		// Uses the one selected order, whose status must be in the after-dispatch list, or the
		// operation throws before the form opens in ADDNEW status.
		Object[] ids = getSelectedOrderIds(true);
		Object saleorderid = ids[0];
		DynamicObject saleorder = QueryServiceHelper.queryOne(this.getModelName(), "orderstatus",
				new QFilter("id", "=", saleorderid).toArray());
		SaleOrderStatus status = SaleOrderUtil.getOrderStatus(saleorder);
		List<Object> afterDispatchStatus = SaleOrderHandler.getAfterDispatchStatus();
		if (!afterDispatchStatus.contains(status.getFlagStr())) {
			throw new KDBizException(ResManager.loadKDString("非已分货及以后的状态订单不能生成派车单。",
					"PurOrderNewListPlugin_13", "drp-dpa-formplugin", new Object[0]));
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("mdr_logistics_send");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setCustomParam("orderid", ids[0]);
		parameter.setStatus(OperationStatus.ADDNEW);
		this.getView().showForm(parameter);

	}

	private void toGeneration() {
		// getSelectedOrderIds(true) guarantees a single id, which is passed to the modal debt form
		// as orderid.
		Object[] ids = getSelectedOrderIds(true);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("mdr_money_debt");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("orderid", ids[0]);
		this.getView().showForm(parameter);
	}

	private void toEvaluate() {

		// Opens the evaluation form in a new main tab for the one selected order, passing its id
		// as orderid.
		Object[] ids = getSelectedOrderIds(true);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("mdr_order_evaluate_op");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey(TO_EVALUATE);
		parameter.setCustomParam("orderid", ids[0]);
		this.getView().showForm(parameter);

	}

	private void toSignPage() {
		// Unlike the other page openers, several orders may be passed here, as a list under
		// orderList; closing the form refreshes the list.
		Object[] ids = getSelectedOrderIds(false);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("mdr_delivery_sign");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey(TO_SIGN);
		parameter.setCustomParam("orderList", Arrays.asList(ids));
		parameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
		this.getView().showForm(parameter);

	}

	/**
	 * In this class every delivery request from the list ends in this exception; subclasses may
	 * override it.
	 */
	protected void toDeliveryPage() {
		throw new KDBizException(ResManager.loadKDString("要货方暂不允许发货",
				"PurOrderNewListPlugin_14", "drp-dpa-formplugin", new Object[0]));
	}

	/**
	 * Returns the selected ids after checking their count: none throws, and with isSingle true
	 * more than one throws. For example three rows with isSingle false return all three.
	 */
	protected Object[] getSelectedOrderIds(boolean isSingle) {
		Object[] ids = getSelectIds();
		int size = ids.length;
		if (size == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择一条记录！",
					"PurOrderNewListPlugin_15", "drp-dpa-formplugin", new Object[0]));
		}
		if (isSingle && size > 1) {
			throw new KDBizException(ResManager.loadKDString("只能选择一条记录！",
					"PurOrderNewListPlugin_16", "drp-dpa-formplugin", new Object[0]));
		}
		return ids;
	}

	/**
	 * Index 0 is always present because getSelectedOrderIds(true) allows exactly one element.
	 */
	protected Object getSelectedOrderId() {
		Object[] selectedOrderIds = getSelectedOrderIds(true);
		return selectedOrderIds[0];
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Action ids come from the CloseCallBack objects created in this class; a dialog closed
		// without return data does nothing.
		String key  = e.getActionId();
		switch(key) {
		case TO_INVALID:{
			Map<String, Object> param = (Map<String, Object>) e.getReturnData();
			if(param != null) {
				// Only the string true counts as confirmation; a missing or any other value ends
				// the callback without changes.
				if(param.get("isconfirm") == null || !"true".equals(param.get("isconfirm"))) {
					return;
				}
				// The order is reloaded by the id the dialog returned, its invalidreason is set to
				// the entered detail, and the invalid operation runs on it.
				DynamicObject order = BusinessDataServiceHelper.loadSingle(param.get("orderid"), this.getModelName());
				Object detail = param.get("detail");
				order.set("invalidreason", detail);
				OperationUtil.invokeOperation(order, TO_INVALID);
				getListView().refresh();
			}
			break;
		}
		case UNSUBMIT:
		case UNAUDIT:
		case DELETE:
		case WITHDRAW:
		case TO_VALID: {

			// Shared by the operations whose confirm dialog returns ids and remark.
			Map<String, Object> param = (Map<String, Object>) e.getReturnData();
			/**
			 * 通用操作
			 * 
			 */
			if (param != null) {

				if (param.get("isconfirm") == null || !"true".equals(param.get("isconfirm"))) {
					return;
				}
				String remark = (String) param.get("remark");
				List<Object> list = (List<Object>) param.get("ids");
				// The orders are loaded by the returned ids and each is stamped with the remark in
				// operateremark; then the operation named by the action id runs on all of them in
				// one call.
				Map<Object, DynamicObject> orderMap = BusinessDataServiceHelper.loadFromCache(list.toArray(),
						this.getModelName());

				DynamicObject[] orders = new DynamicObject[orderMap.size()];

				int i = 0;

				for (Entry<Object, DynamicObject> orderEntry : orderMap.entrySet()) {
					orderEntry.getValue().set("operateremark", remark);
					orders[i++] = orderEntry.getValue();
				}
				OperationUtil.invokeOperation(orders, key);
				getListView().refresh();
			}
			break;
		}
		// The allot page, the sign page and the order view page close with these ids, so their
		// changes appear in the list.
		case RE_FRESH:
		case TO_SHOWSALEORDERINFO:
			getListView().refresh();
			break;
		default:
			break;
		}
		

	}

	/**
	 * 创建 tab过滤条件
	 * 
	 * @param e
	 */
	protected void createTabFilter(SetFilterEvent e) {
		// Adds one orderstatus filter per tab: tosubmittab A, toaudittab B, todelvtab C or D,
		// tosigntab E or D, completetab H. alltab and unknown tabs add none, and status D appears
		// under both todelvtab and tosigntab.
		List<QFilter> qFilters = e.getQFilters();
		Tab filtertab = getControl("filtertab");
		// Null when the form has no filtertab, in which case no tab filter is added.
		if (filtertab != null) {
			String currentTab = filtertab.getCurrentTab();
			QFilter f = null;
			switch (currentTab) {
			case "tosubmittab":
				f = new QFilter("orderstatus", QCP.equals, "A");
				break;
			case "toaudittab":
				f = new QFilter("orderstatus", QCP.equals, "B");
				break;
			case "todelvtab":
				f = new QFilter("orderstatus", QCP.in, new String[] { "C", "D" });
				break;
			case "tosigntab":
				f = new QFilter("orderstatus", QCP.in, new String[] { "E", "D" });
				break;
			case "completetab":
				f = new QFilter("orderstatus", QCP.equals, "H");
				break;
			case "alltab":
			default:
				break;
			}

			if (f != null) {
				qFilters.add(f);
			}
		}

	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// For operation columns the format value is the row's list of buttons; confirmchange is
		// hidden unless that row's orderstatus is CHANGING, and other buttons are left as they
		// are.
		Object formatValue = e.getFormatValue();
		Object source = e.getSource();
		DynamicObject rowData = e.getRowData();
		if (source instanceof ListOperationColumnDesc) {
			List<OperationColItem> items = (List<OperationColItem>) formatValue;
			for (OperationColItem item : items) {
				/**
				 * 过滤确认变更按钮，仅对变更状态的单据才能显示
				 */
				if (item.getOperationKey().equals("confirmchange")) {
					String orderstatus = rowData.getString("orderstatus");
					if (!SaleOrderStatus.CHANGING.getFlagStr().equals(orderstatus)) {
						item.setVisible(false);
					}
				}
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		// Refreshes the billlistap list after a tab switch; the status filter for the new tab
		// comes from createTabFilter.
		BillList billlistap = getControl("billlistap");
		billlistap.refresh();
	}

	// 判断库存可用数量是否不足订单申请量，申请量大于可用量时提示或禁止提交订单
	private void orderInventoryCheck() {
		// Non-combination lines that share item, unit, assistattr and warehouse ids share one
		// running balance across all selected orders. The bill numbers of orders that run short
		// are grouped under the owner's isallow value.
		Object[] selectedOrderIds = getSelectedOrderIds(false);
		DynamicObject[] orders = BusinessDataServiceHelper.load(selectedOrderIds, getListModel().getDataEntityType());
		Map<String, Map<String, Object>> keyMap = new HashMap<>();
		Map<String, List<String>> errorInfo = new HashMap<>();
		List<String> billnos = new ArrayList<>();
		for (DynamicObject order : orders) {
			DynamicObject currentOwner = order.getDynamicObject("owner");
			Object ownerId = currentOwner.get("id");
			String isallow = CustomerParamsUtil.isAllowOver(ownerId);
			// An owner whose value is 0 is skipped entirely; the values 1 and 2 decide below
			// whether a shortage blocks or only warns.
			if (!isallow.equals("0")) {
				String billno = order.getString("billno");
				DynamicObjectCollection itemEntryCollection = order.getDynamicObjectCollection("itementry");
				StringBuilder sb = new StringBuilder();
				for (DynamicObject itemEntry : itemEntryCollection) {
					String entrytype = itemEntry.getString("entrytype");
					if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
						continue;
					}
					// The key joins the present ids in the order item, unit, assistattr, warehouse
					// and leaves out missing parts; for example item 5, unit 7, no assistattr and
					// warehouse 9 give 579.
					sb = new StringBuilder();
					Object itemId= null, unitId= null, assistattrId= null, wareHouseId = null;
					String seq = itemEntry.getString("seq");
					DynamicObject itemVal = itemEntry.getDynamicObject("item");
					if (null != itemVal) {
						itemId = itemVal.get("id");
						sb.append(itemId);
					}
					DynamicObject unitVal = itemEntry.getDynamicObject("unit");
					if (null != unitVal) {
						unitId = unitVal.get("id");
						sb.append(unitId);
					}
					DynamicObject assistattrVal = itemEntry.getDynamicObject("assistattr");
					if (null != assistattrVal) {
						assistattrId = assistattrVal.get("id");
						sb.append(assistattrId);
					}
					DynamicObject wareHouseVal = itemEntry.getDynamicObject("entrywarehouse");
					if (null != wareHouseVal) {
						wareHouseId = wareHouseVal.get("id");
						sb.append(wareHouseId);
					}
					int alterqty = itemEntry.getInt("alterqty");
					DynamicObject storeObject = ItemStoreUtil.queryItemStore(ownerId, itemId, unitId, assistattrId,
							wareHouseId);
					if (!keyMap.containsKey(sb.toString())) {
						// First line for a key: available stock is qty minus orderqty, for example
						// 10 − 2 = 8. With alterqty 5 the balance 3 is stored under this line's
						// seq, and no shortage is recorded since 8 ≥ 5.
						int qty = storeObject.getInt("qty") - storeObject.getInt("orderqty");
						Map<String, Object> map = new LinkedHashMap<>();
						map.put(seq, qty - alterqty);
						keyMap.put(sb.toString(), map);
						if (qty < alterqty) {
							// The bill number list for this isallow value is created or reused and
							// stored back, so one order may be added once for each short line.
							if(!errorInfo.containsKey(isallow)) {
								billnos = new ArrayList<>();
							}else {
								billnos = errorInfo.get(isallow);
							}
							billnos.add(billno);
							errorInfo.put(isallow, billnos);
						}
					}else {
						// A later line with the same key takes the last stored balance as its
						// available amount; for example balance 3 and alterqty 4 is a shortage and
						// leaves −1.
						LinkedHashMap<String, Object>map = (LinkedHashMap<String, Object>)keyMap.get(sb.toString());
						Entry<String, Object> entry = getTail(map);
						int qty = (Integer) entry.getValue();
						// Each line's remaining balance is stored under its seq; a line with the
						// same seq in a later order is taken out first, so its balance becomes
						// the tail.
						map.remove(seq);
						map.put(seq, qty - alterqty);
				        if (qty < alterqty) {
				        	if(!errorInfo.containsKey(isallow)) {
								billnos = new ArrayList<>();
							}else {
								billnos = errorInfo.get(isallow);
							}
							billnos.add(billno);
							errorInfo.put(isallow, billnos);
						}
				    }
				}
			}
		}
		// Any entry under 1 blocks: only an error notification is shown and nothing is submitted.
		// Otherwise the bill numbers under 2 are listed in a Yes/No confirm answered in
		// confirmCallBack, and with no shortage at all submit is invoked at once.
		if(errorInfo.size() > 0) {
			List<String> value = errorInfo.get("1");
			if(value != null) {
				// 当状态为1时，不允许超出时表示不允许下单
				getView().showErrorNotification(ResManager.loadKDString("订单编号为：",
						"PurOrderNewListPlugin_17", "drp-dpa-formplugin", new Object[0]) + StringUtils.join(errorInfo.get("1"), "、") + ResManager.loadKDString("的订单下单数量超出库存可用数量！",
								"PurOrderNewListPlugin_18", "drp-dpa-formplugin", new Object[0]));
			}else {
				String error = ResManager.loadKDString("订单编号为：",
						"PurOrderNewListPlugin_17", "drp-dpa-formplugin", new Object[0]) + StringUtils.join(errorInfo.get("2"), "、") + ResManager.loadKDString("的订单下单数量超出库存可用数量！",
								"PurOrderNewListPlugin_18", "drp-dpa-formplugin", new Object[0]);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitCallBack",this);
				getView().showConfirm(ResManager.loadKDString("存在下单数量超出库存可用数量的单据，是否继续？",
						"PurOrderNewListPlugin_19", "drp-dpa-formplugin", new Object[0]), error, MessageBoxOptions.YesNo,
						ConfirmTypes.Save, confirmCallBacks);
			}
		}else {
			getView().invokeOperation(SUBMIT);
		}
	}
	
	/**
	 * Handles only the submitCallBack confirm from orderInventoryCheck; any answer other than Yes
	 * leaves the orders unsubmitted.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if ("submitCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
        	if(!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
        		return;
        	}
        	getView().invokeOperation(SUBMIT);
        }
    }
	
	/**
	 * Walks the whole entry set to reach the last-inserted entry of a LinkedHashMap, returning
	 * null for an empty map; orderInventoryCheck only calls it on maps that already hold at least
	 * one entry.
	 */
	public <K,V> Entry<K,V> getTail(LinkedHashMap<K,V> map) {
	    Iterator<Entry<K,V>> iterator = map.entrySet().iterator();
	    Entry<K,V> tail = null;
	    while (iterator.hasNext()) {
	    	tail = iterator.next();
	    }
	    return tail;
	}
}
