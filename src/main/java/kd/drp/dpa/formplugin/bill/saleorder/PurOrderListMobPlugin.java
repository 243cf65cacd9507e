/*
 * Runs the mobile list of purchase orders. It limits rows to customers in UserUtil.getOwnerIDs,
 * opens bills read-only, and routes toolbar operations before and after they run. Invalidation
 * works in two steps: beforeDoOperation opens a floating reason form and cancels the operation,
 * then closedCallBack reads the returned map, loads the order, stores the reason and runs the
 * operation through OperationUtil. The status operations unsubmit, unaudit, delete, withdraw and
 * valid go through the same callback using a remark instead. The checksubmit operation checks
 * stock and then submits, shows an error, or asks first and continues in confirmCallBack.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.CustomerParamsUtil;
import kd.drp.mdr.common.util.ItemStoreUtil;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListMobPlugin;
import kd.drp.mdr.mobile.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 要货单（手机）列表界面插件
 * </p>
 */
public class PurOrderListMobPlugin extends MdrListMobPlugin

{

	protected static final String F_billno = "billno";
	// 待评价
	public static final String TO_EVALUATE = "toevaluate";
	// 订单签收
	public static final String TO_SIGN = "tosign";
	// 可变更
	public static final String TO_CHANGE = "change";

	// 移动端 单据状态
	public static final String ORDERSTATUS = "orderstatus";
	// 修改
	public static final String BAR_MODIFY = "bar_modify";
	// 删除
	public static final String BAR_DELETE = "bar_delete";
	// 订单评价
	public static final String BAR_EVALUATE = "bar_evaluate";
	// 订单签收
	public static final String BAR_SIGN = "bar_sign";
	// 确认变更
	public static final String BAR_CONFIRMCHANGE = "bar_confirmchange";
	// 撤销签收
	public static final String BAR_UNSIGN = "bar_unsign";
	// 撤销变更
	public static final String BAR_RETURN = "bar_return";

	public static final String MOBILESEARCHAP = "mobilesearchap";

	// 货款单
	public static final String BUT_DEBT = "butdebt";

	/**
	 * Operation key that afterDoOperation answers by opening the order evaluation page through
	 * toOrderEvaluate.
	 */
	public static final String ORDER_EVALUATE = "orderevaluate";

	/** 作废操作 */
	protected static final String TO_INVALID = "invalid";
	/** 生效操作 */
	protected static final String TO_VALID = "valid";

	/** 刷新按钮 */
	protected static final String RE_FRESH = "refresh";
	/** 撤销提交 */
	protected static final String UNSUBMIT = "unsubmit";
	/** 撤销审核 */
	protected static final String UNAUDIT = "unaudit";
	/** 删除 */
	protected static final String DELETE = "delete";
	/** 撤回 */
	protected static final String WITHDRAW = "withdraw";
	/** 确认变更 */
	protected static final String CONFIRMCHANGE = "confirmchange";
	/** 提交操作 */
	protected static final String SUBMIT = "submit";
	/** 检查下单数量是否超出库存 */
	private static final String OP_CHECKSUBMIT = "checksubmit";

	public void setFilter(SetFilterEvent e)

	{

		// The list calls this while building its query, so the customer restriction applies to
		// every load and refresh of the list.
		createFilter(e);

	}

	private void createFilter(SetFilterEvent e)

	{

		List<QFilter> fs = e.getQFilters();

		// The filter is added to the event's filter list rather than replacing it, so it combines
		// with any filters set by the base class or the platform.
		fs.add(new QFilter("customer", "in", UserUtil.getOwnerIDs()));

	}

	@Override
	public void registerListener(EventObject e)

	{

		super.registerListener(e);

		// Without this registration, click() would never receive the debt button.
		this.addClickListeners(new String[] { BUT_DEBT });
	}

	public void beforeShowBill(BeforeShowBillFormEvent e)

	{

		// Bills opened from this list always show in view status, whatever status the list would
		// otherwise pass.
		e.getParameter().setStatus(OperationStatus.VIEW);
	}

	@Override
	public void click(EventObject evt)

	{

		// The base class handles its own controls first; this plugin only reacts to the debt
		// button.
		super.click(evt);

		Control control = (Control) evt.getSource();

		String key = control.getKey();

		// 判断是哪一个控件触发的事件
		if (BUT_DEBT.equals(key)) {
			showDebt();
		}

	}

	/**
	 * 显示货款单
	 */

	private void showDebt() {
		// Only id, orderstatus and paystatus are loaded from bbc_saleorder. If no record matches
		// the focused row's id, the method silently does nothing.
		Object id = getCurrentSelectedOrderId();
		QFilter filter = new QFilter("id", "=", id);
		QFilter[] filters = { filter };
		DynamicObject saleorderInfo = BusinessDataServiceHelper.loadSingle("bbc_saleorder", "id,orderstatus,paystatus",
				filters);

		if (null != saleorderInfo) {
			// Only the six status flags C, D, E, G, H and J lead to the debt form. Any other flag,
			// for example A, throws a business exception whose message lists the allowed states.
			if ("C".equals(saleorderInfo.get("orderstatus")) || "D".equals(saleorderInfo.get("orderstatus"))
					|| "E".equals(saleorderInfo.get("orderstatus")) || "G".equals(saleorderInfo.get("orderstatus"))
					|| "H".equals(saleorderInfo.get("orderstatus")) || "J".equals(saleorderInfo.get("orderstatus"))) {
				MobileBillShowParameter parameter = new MobileBillShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Floating);
				parameter.setFormId("mdr_money_debt_mob");

				// The debt form opens in add-new mode; it learns which order it belongs to only
				// from the orderid custom parameter.
				parameter.setStatus(OperationStatus.ADDNEW);

				parameter.setCustomParam("orderid", id);
				getView().showForm(parameter);
			} else {
				throw new KDBizException(ResManager.loadKDString("待分货、待发货、部分发货、待收货、已收货、已完成的单据才能关联生成！",
						"PurOrderListMobPlugin_0", "drp-dpa-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 鉴别是否操作执行成功
	 * 
	 * @param e
	 * @return
	 */
	private boolean getOperationResult(AfterDoOperationEventArgs e) {

		OperationResult result = e.getOperationResult();
		// A missing result counts as success, so operations that return no OperationResult still
		// trigger their follow-up.
		return result == null || result.isSuccess();
	}

	public void afterDoOperation(AfterDoOperationEventArgs e)

	{

		String key = e.getOperateKey();
		if (getOperationResult(e)) {
			// Follow-ups run only after success. Change opens modify, tosign opens delivery
			// records, toevaluate opens the evaluate view, confirmchange shows a toast,
			// orderevaluate opens the evaluation page, and other keys do nothing.
			switch (key) {

			case TO_CHANGE:
				getView().invokeOperation("modify");// 打开修改
				break;
			case TO_SIGN:
				toSignPage();// 订单签收
				break;
			case TO_EVALUATE:
				toEvaluate();// 待评价
				break;
			case CONFIRMCHANGE:
				getView().showSuccessNotification(ResManager.loadKDString("确认变更成功", "PurOrderListMobPlugin_1", "drp-dpa-formplugin", new Object[0]));
				break;
			case ORDER_EVALUATE:
				toOrderEvaluate();
				break;
			default:
				break;

			}

		}

	}

	@Override
	public void beforeClick(BeforeClickEvent evt)

	{

		// Only delegates; no click is vetoed here.
		super.beforeClick(evt);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e)

	{
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key)

		{
		// The order is read from mdr_purorder, and only temp-save status may be invalidated; a
		// throw here aborts the operation. Otherwise the reason form opens with callback id
		// invalid, and the operation is cancelled so that the real invalidation waits for
		// closedCallBack.
		case TO_INVALID: {
			Object selectedOrderId = getCurrentSelectedOrderId();
			Map<String, Object> param = new HashMap<String, Object>();
			DynamicObject order = BusinessDataServiceHelper.loadSingle(selectedOrderId, "mdr_purorder");
			if (!SaleOrderStatus.TEMP_SAVE.getFlagStr().equals(order.getString("orderstatus"))) {
				throw new KDBizException(ResManager.loadKDString("暂存状态的单据才能作废！", "PurOrderListMobPlugin_2",
						"drp-dpa-formplugin", new Object[0]));
			}
			param.put("orderid", selectedOrderId);
			showForm("mdr_saleorder_invalidmob", param, new CloseCallBack(this, TO_INVALID), ShowType.Floating);
			e.setCancel(true);

			break;
		}

		case UNSUBMIT:
		case UNAUDIT:
		case DELETE:
		case WITHDRAW:
		case TO_VALID: {
			FormOperate op = (FormOperate) e.getSource();
			// These operations are not cancelled. They run with the option variable ismob set to
			// the string "true".
			op.getOption().setVariableValue("ismob", "true");
			break;
		}

		// 检查下单量超出库存可用量（支持移动端）
		case OP_CHECKSUBMIT: {
			// The checksubmit operation itself proceeds. Submitting is a separate invokeOperation
			// issued from orderInventoryCheck or confirmCallBack.
			orderInventoryCheck();
			break;
		}
		default:
			break;

		}

	}

	public void closedCallBack(ClosedCallBackEvent e)

	{

		// The action id is the callback id given when a form was opened, which for invalid is
		// TO_INVALID.
		String key = e.getActionId();

		switch (key)

		{
		case TO_INVALID:

			Map<String, Object> param = (Map<String, Object>) e.getReturnData();

			// Closing the reason form without isconfirm returns early, which also skips the final
			// list refresh.
			if (param == null || null == param.get("isconfirm")) {
				return;
			}

			// The reason comes back under detail and is written to invalidreason on the
			// bbc_saleorder record before invalid runs on it.
			DynamicObject order = BusinessDataServiceHelper.loadSingle(param.get("orderid"), "bbc_saleorder");

			Object detail = param.get("detail");

			order.set("invalidreason", detail);

			OperationUtil.invokeOperation(order, TO_INVALID);
			getView().showMessage(ResManager.loadKDString("操作成功", "PurOrderListMobPlugin_3", "drp-dpa-formplugin", new Object[0]));
			getListView().refresh();
			break;
		case UNSUBMIT:
		case UNAUDIT:
		case DELETE:
		case TO_VALID:
		case WITHDRAW: {

			param = (Map<String, Object>) e.getReturnData();

			// Only the string "true" under isconfirm proceeds. Anything else breaks out of the
			// switch but still reaches the final refresh.
			if (param == null || null == param.get("isconfirm")
					|| !"true".equals(param.get("isconfirm"))) {
				break;
			}

			String remark = (String) param.get("remark");
			String orderid = (String) param.get("orderid");

			order = BusinessDataServiceHelper.loadSingle(orderid, "bbc_saleorder");

			order.set("operateremark", remark);

			// The action id is run directly as the operation key, so each callback id here must
			// equal the operation it confirms.
			OperationUtil.invokeOperation(order, key);

			getView().showMessage(ResManager.loadKDString("操作成功", "PurOrderListMobPlugin_3", "drp-dpa-formplugin", new Object[0]));

			getListView().refresh();
			break;
		}
		}
		// Reached by every action id that did not return early, including ids no case matches.
		getListView().refresh();

	}

	/**
	 * 待评价
	 */
	private void toEvaluate() {

		MobileFormShowParameter parameter = new MobileFormShowParameter();

		parameter.setFormId("mdr_evaluate_mobview");

		parameter.getOpenStyle().setShowType(ShowType.Floating);

		parameter.setCustomParam("orderid", getCurrentSelectedOrderId());

		getView().showForm(parameter);

	}

	/**
	 * Collects the customer and owner primary keys of the order from dpa_purorder, plus the order
	 * id, as parameters for the evaluation page.
	 */
	protected void toOrderEvaluate() {
		Map<String, Object> map = new HashMap<>();
		Object orderId = getCurrentSelectedOrderId();
		DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "dpa_purorder");
		map.put("customerid", order.getDynamicObject("customer").getPkValue());
		map.put("ownerid", order.getDynamicObject("owner").getPkValue());
		map.put("orderid", orderId);
		// Looks for an existing evaluation record whose billnumber equals the order id.
		QFilter qFilter = new QFilter("billnumber", "=", orderId);
		DynamicObject orderEvaluate = BusinessDataServiceHelper.loadSingle("mdr_bill_evaluate_manage", "id",
				qFilter.toArray());
		if (null != orderEvaluate) {
			// orderevalid is added only for a non-null id other than 0L. Without it, the page gets
			// no link to an earlier evaluation.
			if (null != orderEvaluate.get("id") && !orderEvaluate.get("id").equals(0L)) {
				map.put("orderevalid", orderEvaluate.get("id"));
			}
		}
		FormModel formModel = new FormModel("mdr_order_evaluate_op_mob", ResManager.loadKDString("订单评价", "PurOrderListMobPlugin_4", "drp-dpa-formplugin", new Object[0]),
				"5");
		formModel.setCustomParam(map);
		formModel.showPage(this);
	}

	/**
	 * 发货
	 */

	protected void toDeliveryPage() {

		// Always throws, so this action is never available from this list.
		throw new KDBizException(ResManager.loadKDString("要货方暂不允许发货", "PurOrderListMobPlugin_5", "drp-dpa-formplugin", new Object[0]));

	}

	/**
	 * 签收
	 */

	private void toSignPage()

	{

		MobileListShowParameter parameter = new MobileListShowParameter();

		// Uses the generic mobile list form bos_moblist to show bbc_delivery_record rows and
		// passes the order id as the orderid custom parameter.
		parameter.setFormId("bos_moblist");

		parameter.setBillFormId("bbc_delivery_record");

		parameter.getOpenStyle().setShowType(ShowType.Floating);

		parameter.setCustomParam("orderid", getCurrentSelectedOrderId());

		getView().showForm(parameter);

	}

	protected Object[] getSelectedOrderIds(boolean isSingle)

	{

		BillList billList = this.getControl("billlistap");

		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		// Returns the keys of every selected row. Zero rows always throws. When isSingle is true,
		// more than one row throws; when it is false, for example three selected rows return three
		// ids.
		Object[] ids = selectedRows.getPrimaryKeyValues();

		int size = ids.length;

		if (size == 0) {

			throw new KDBizException(ResManager.loadKDString("请选择一条记录！", "PurOrderListMobPlugin_6", "drp-dpa-formplugin", new Object[0]));

		}

		if (isSingle && size > 1) {

			throw new KDBizException(ResManager.loadKDString("只能选择一条记录！", "PurOrderListMobPlugin_7", "drp-dpa-formplugin", new Object[0]));

		}

		return ids;

	}

	protected Object getCurrentSelectedOrderId()

	{

		BillList billList = this.getControl("billlistap");

		// Uses the focused row, not the selection set, and unlike getSelectedOrderIds does no
		// count check.
		ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();

		return selectedRow.getPrimaryKeyValue();

	}

	/**
	 * 检查下单数量是否超出库存
	 *
	 */
	private void orderInventoryCheck() {
		Object selectedOrderId = getCurrentSelectedOrderId();
		DynamicObject order = BusinessDataServiceHelper.loadSingle(selectedOrderId, "mdr_purorder");
		Map<String, Map<String, Object>> keyMap = new HashMap<String, Map<String, Object>>();
		Map<String, List<String>> errorInfo = new HashMap<String, List<String>>();
		List<String> billnos = new ArrayList<String>();
		DynamicObject currentOwner = order.getDynamicObject("owner");
		Object ownerId = currentOwner.get("id");
		// The value "0" skips the whole check, so errorInfo stays empty and submit runs at once.
		// Any other value is also the map key under which failing bill numbers collect.
		String isallow = CustomerParamsUtil.isAllowOver(ownerId);
		if (!isallow.equals("0")) {
			String billno = order.getString("billno");
			DynamicObjectCollection itemEntryCollection = order.getDynamicObjectCollection("itementry");
			StringBuilder sb = new StringBuilder();
			for (DynamicObject itemEntry : itemEntryCollection) {
				String entrytype = itemEntry.getString("entrytype");
				// Combination entries are skipped and use no stock.
				if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
					continue;
				}
				// The key joins the ids of item, unit, assist attribute and warehouse in that
				// order, leaving out null ones. Entries that share all four share one running
				// balance.
				sb = new StringBuilder();
				Object itemId = null, unitId = null, assistattrId = null, wareHouseId = null;
				// 获取分录行号
				String seq = itemEntry.getString("seq");
				DynamicObject itemVal = itemEntry.getDynamicObject("item");
				if (itemVal != null) {
					itemId = itemVal.get("id");
					sb.append(itemId);
				}
				DynamicObject unitVal = itemEntry.getDynamicObject("unit");
				if (unitVal != null) {
					unitId = unitVal.get("id");
					sb.append(unitId);
				}
				DynamicObject assistattrVal = itemEntry.getDynamicObject("assistattr");
				if (assistattrVal != null) {
					assistattrId = assistattrVal.get("id");
					sb.append(assistattrId);
				}
				DynamicObject wareHouseVal = itemEntry.getDynamicObject("entrywarehouse");
				if (wareHouseVal != null) {
					wareHouseId = wareHouseVal.get("id");
					sb.append(wareHouseId);
				}

				// alterqty is the quantity compared against stock, read as an int.
				int alterqty = itemEntry.getInt("alterqty");
				// 调用公共方法，查询库存信息
				DynamicObject storeObject = ItemStoreUtil.queryItemStore(ownerId, itemId, unitId, assistattrId,
						wareHouseId);
				// 根据商品+单位+规格+仓库
				if (!keyMap.containsKey(sb.toString())) {
					// 可用量=库存量-预占量
					int qty = storeObject.getInt("qty") - storeObject.getInt("orderqty");
					// A LinkedHashMap keeps entries in seq order, so getTail later returns the
					// balance left after the most recent entry with this key.
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					// The stored value is stock left after this entry and may be negative. For
					// example, available 10 and alterqty 6 store 4.
					map.put(seq, qty - alterqty);
					keyMap.put(sb.toString(), map);
					if (qty < alterqty) {
						if (!errorInfo.containsKey(isallow)) {
							billnos = new ArrayList<>();
						} else {
							billnos = errorInfo.get(isallow);
						}
						billnos.add(billno);
						errorInfo.put(isallow, billnos);
					}
				} else {
					// 上一分录
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) keyMap.get(sb.toString());
					// Continuing the example, a second entry of 5 on the same key reads 4. Since 4
					// < 5, it stores -1 and records the bill number, so stock is used up across
					// entries cumulatively.
					Map.Entry<String, Object> entry = getTail(map);
					int qty = (int) entry.getValue();
					map.put(seq, qty - alterqty);
					if (qty < alterqty) {
						if (!errorInfo.containsKey(isallow)) {
							billnos = new ArrayList<>();
						} else {
							billnos = errorInfo.get(isallow);
						}
						billnos.add(billno);
						errorInfo.put(isallow, billnos);
					}
				}
			}
		}
		// Failures under "1" show an error and do not submit. Otherwise a Yes/No confirm quotes
		// the bill numbers stored under "2".
		if (errorInfo.size() > 0) {
			// 不允许超卖
			List<String> err = errorInfo.get("1");
			// 提示
			if (err != null) {
				getView().showErrorNotification(ResManager.loadKDString("订单编号为：", "PurOrderListMobPlugin_8", "drp-dpa-formplugin", new Object[0])
						+ StringUtils.join(err, "、")
						+ ResManager.loadKDString("的订单下单数量超出库存可用数量！", "PurOrderListMobPlugin_9", "drp-dpa-formplugin", new Object[0]));
			} else {
				String error = ResManager.loadKDString("订单编号为：", "PurOrderListMobPlugin_8", "drp-dpa-formplugin", new Object[0])
						+ StringUtils.join(errorInfo.get("2"), "、")
						+ ResManager.loadKDString("的订单下单数量超出库存可用数量！", "PurOrderListMobPlugin_9", "drp-dpa-formplugin", new Object[0]);
				// This callback id is the one confirmCallBack matches before submitting.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitCallBack", this);
				getView().showConfirm(
						ResManager.loadKDString("存在下单数量超出库存可用数量的单据，是否继续？", "PurOrderListMobPlugin_10", "drp-dpa-formplugin", new Object[0]),
						error, MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks);
			}
		} else {
			// With no shortfall, or with the check skipped, submit runs directly.
			getView().invokeOperation(SUBMIT);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		// Only a Yes answer to the stock confirm submits; other callback ids and answers do
		// nothing.
		if ("submitCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
			// 确认
			if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				return;
			}
			// 提交
			getView().invokeOperation(SUBMIT);
		}
	}

	public <K, V> Map.Entry<K, V> getTail(LinkedHashMap<K, V> map) {
		// Walks the whole entry set to return the last-inserted entry, or null for an empty map.
		// In orderInventoryCheck the map always holds at least one entry.
		Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
		Map.Entry<K, V> tail = null;
		while (iterator.hasNext()) {
			tail = iterator.next();
		}
		return tail;
	}

}
