/*
 * Drives a mobile order form. It builds new orders from shopping-cart lines or from a copied bill,
 * keeps header and item rows in step as fields change, and checks stock, order-quantity rules and
 * promotion limits before save and submit. Field edits reach propertyChanged, which sends them to
 * header handlers or to propertyChangedOnItem; each of these calls a fresh SaleOrderAlgorithm from
 * getAlgorithm to recompute quantities and amounts. The shared triggerChangeEvent flag stops
 * change handling from re-entering while the plugin writes fields itself. The page cache keeps the
 * warehouse-rule flag, per-row lowest prices, the used balance and the promotion cache key across
 * calls. Submitting runs in order: checksubmit, orderInventoryCheck, an optional stock
 * confirmation, orderLimitCheck, an optional limit confirmation that adjusts rows by promotion,
 * orderLimitAgainCheck, and finally the submit operation.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.drp.dpa.common.algorithm.SaleOrderAlgorithm;
import kd.drp.dpa.common.algorithm.SaleOrderMobAlgorithm;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.status.EnumUtil;
import kd.drp.mdr.common.status.PhoneType;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.BalanceUtil;
import kd.drp.mdr.common.util.BillTypeParameterHelper;
import kd.drp.mdr.common.util.BizValidateUtils;
import kd.drp.mdr.common.util.ConsigneeAddressUtil;
import kd.drp.mdr.common.util.CustomerParamsUtil;
import kd.drp.mdr.common.util.CustomerSalerUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.DateUtil;
import kd.drp.mdr.common.util.ItemStoreUtil;
import kd.drp.mdr.common.util.OrderQuantityUtil;
import kd.drp.mdr.common.util.PricePolicyUtil;
import kd.drp.mdr.common.util.PriceUtil;
import kd.drp.mdr.common.util.ReceiptUtil;
import kd.drp.mdr.common.util.ReceivingbillUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.common.util.ValidateUtils;
import kd.drp.mdr.common.util.WarehouseRuleUtil;
import kd.drp.mdr.formplugin.MdrFormMobPlugin;
import kd.drp.mdr.mobile.MobileControlUtils;
import kd.drp.mdr.mobile.model.FormModel;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * Implements four listener interfaces so one instance handles F7 opening, tab switches, row clicks
 * on the promotion execution list and creation of that list's data provider; registerListener and
 * addExecutrionListListener attach them.
 */
public class PurOrderMobPlugin extends MdrFormMobPlugin
		implements BeforeF7SelectListener, TabSelectListener, ListRowClickListener, CreateListDataProviderListener {
	/**
	 * Control and operation keys are used both to register listeners and as case labels in click,
	 * afterDoOperation and beforeDoOperation, so each value must equal the form's control or
	 * operation key exactly.
	 */
	public static final String EVALUATERECORD = "evaluaterecord", CREATE_MONEY_DEBT = "createmoneydebt",
			PAYRECORD = "payrecord";
	public static final String ADD_ITEMENTRY = "additementry", ITEMNAME = "itemname";
	public static final String TO_EVALUATE = "toevaluate";
	public static final String TO_SIGN = "tosign";
	public static final String TO_CHANGE = "change";
	protected static final String BTN_DEBT = "btndebt";
	/**
	 * Field names written by setEntryStockInfo and setBillParameters; the business-type constant
	 * maps to the biztype field, which isUseOrderQuantity also reads.
	 */
	private static final String F_stockorgid = "stockorgid";
	private static final String F_easbusinesstype = "biztype";
	private static final String F_saleorderbilltypeid = "saleorderbilltypeid";
	public static final String TB_MAIN = "tbmain";
	protected static final String ADD = "add", REDUCE = "reduce";
	protected static final String TO_INVALID = "invalid";
	protected static final String TO_VALID = "valid";
	protected static final String RE_FRESH = "refresh";
	protected static final String UNSUBMIT = "unsubmit";
	protected static final String UNAUDIT = "unaudit";
	protected static final String DELETE = "delete";
	protected static final String EDIT = "edit";
	protected static final String WITHDRAW = "withdraw";
	protected static final String UPDATE_ITEM_ENTRY = "updateitementry";
	protected static final String CONFIRMCHANGE = "confirmchange";
	protected static final String SAVE = "save";
	protected static final String SUBMIT = "submit";
	private static final String OP_CHECKSAVE = "checksave";
	private static final String OP_CHECKSUBMIT = "checksubmit";
	protected static final String AUDIT = "audit";
	public static final String ORDER_EVALUATE = "orderevaluate";
	/**
	 * Separator between message text and suggested quantity in getOrderQuantityMsg's result; both
	 * checkOrderQuantity methods split on it and read element 1 as the quantity.
	 */
	protected static final String SPLITKEY = "&";
	protected static final String PAGE_ORDERINFO = "orderinfo";
	protected static final String PAGE_ENTRYINFO = "entryinfo";
	protected static final String PAGE_WORKFLOWINFO = "workflowinfo";
	protected static final String ADDITEM = "additem";
	public static final int leadTime = 0;
	// 是否触发修改事件
	protected volatile boolean triggerChangeEvent = true;
	/**
	 * Page cache key under which isUseWareHouseRule keeps the system parameter as the text "true"
	 * or "false", so the parameter is queried once per page.
	 */
	protected static final String CACHE_KEY_USEWAREHOUSERULE = "cache_key_usewarehouserule";

	/** 执行结果 */
	protected static final String EXECUTION_INFO = "executioninfo";
	// 复制时需要清空的单据头字段
	private static String[] fieldsClearedOnCopy = new String[] { "invalidreason", "changer", "changetime", "synctime",
			"syncuser", "allotdate" };
	// 默认对接的EAS业务类型
	private static final Long DEFAULTEASBUSINESSTYPEID = 322951122669016064L;
	/**
	 * Click key of the control that opens the rebate account type picker in toSelectedRebate; the
	 * value is used as written.
	 */
	protected static final String SELECTED_REBATE = "selectrebetae";
	/**
	 * Key of the bill list that shows promotion executions; its rows come from the data provider
	 * built in addExecutionListDataProvider, not from a database query.
	 */
	protected static final String EXECUTIONS_LIST = "executionslist";

	/*
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The debt button is registered as a toolbar item here and as a click control below; the
		// click route ends in createMoneyDebt.
		addItemClickListeners(TB_MAIN, BTN_DEBT);
		this.addTabSelectListener(this, new String[] { "tabap" });
		this.addClickListeners(new String[] { "deliveryrecord", EVALUATERECORD, PAYRECORD, CREATE_MONEY_DEBT,
				UPDATE_ITEM_ENTRY, "itementry", ADD_ITEMENTRY, DELETE, BTN_DEBT, EDIT, ADD, REDUCE, ORDER_EVALUATE,
				SELECTED_REBATE, EXECUTION_INFO, ADDITEM, "gotohome"

		});
		// Lookup fields whose opening is handled in beforeF7Select, either by adding a filter or
		// range, or by cancelling it and showing a custom mobile picker.
		addF7Listener(this, "receipt", "consigneeaddress", "saler", "warehouse", "customer", "entrywarehouse",
				"dispatcher");
		// The cast assumes the execution list control exists on this form; row clicks on it go to
		// listRowClick.
		BillList billList = (BillList) this.getControl(EXECUTIONS_LIST);
		billList.addListRowClickListener(this);

	}

	/**
	 * Called from initHeadFromCopy so a copied bill gets the current user and time instead of the
	 * source bill's values.
	 */
	protected void initCreatorAndTime() {
		// 设置默认创建者和创建时间
		this.setValue("creator", UserUtil.getUserID());
		setDateFieldValue("createtime", new Date());
	}

	/*
	 * 页签切换后，控制增加商品按钮的显示
	 * 
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		// Card visibility is re-applied on every tab switch before the add-item button is shown
		// only on the entry info tab.
		hiddenFlex();
		String key = e.getTabKey();
		switch (key) {
		case PAGE_ORDERINFO:
		case PAGE_WORKFLOWINFO:
			setDisVisible(ADDITEM);
			break;
		case PAGE_ENTRYINFO:
			setVisible(ADDITEM);
			break;
		default:
			break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// The current itementry row is read before dispatch; the row actions edit, add, reduce and
		// update all act on this row.
		int index = this.getModel().getEntryCurrentRowIndex("itementry");
		String key = control.getKey();
		switch (key) {
		case "deliveryrecord":
			Object deliverycordcount = this.getModel().getValue("deliverycordcount");
			// The record pages open only when the stored count is positive; setCountInfo fills
			// these counts after data binding.
			if (deliverycordcount != null && Integer.parseInt(deliverycordcount.toString()) > 0) {
				toDeliveryRecordPage();
			}
			break;
		case PAYRECORD:
			Object payrecordcount = this.getModel().getValue("payrecordcount");
			if (payrecordcount != null && Integer.parseInt(payrecordcount.toString()) > 0) {
				toPayRecordPage();
			}
			break;
		case EVALUATERECORD:
			toEvaluatePage();
			break;
		case CREATE_MONEY_DEBT:
		case BTN_DEBT:
			createMoneyDebt();
			break;
		case ADD_ITEMENTRY:
			toItemAddPage();
			break;
		case UPDATE_ITEM_ENTRY:
			toItemEntryPage(index);
			break;
		case DELETE:
			deleteItem();
			break;
		case EDIT:
			showItemAttr(index);
			break;
		case ADD:
			add(index, "qty");
			break;
		case REDUCE:
			reduce(index, "qty");
			break;
		case SELECTED_REBATE:
			toSelectedRebate();
			break;
		case EXECUTION_INFO:
			openExecutionSelectMobPage();
			break;
		case "gotohome":
			goToIndex();
			break;
		case ADDITEM:
			Object billstatus = getModel().getValue("billstatus");
			// The tab's add-item button works only while billstatus is A, whereas the additementry
			// control opens the page without this check.
			if (billstatus != null && "A".equals(billstatus.toString())) {
				toItemAddPage();
			}
			break;
		default:
			break;
		}
	}

	protected void add(int index, String qtyname) {
		BigDecimal qty = (BigDecimal) getModel().getValue(qtyname, index);
		System.err.println(ResManager.loadKDString("add 改变序号为： index", "PurOrderMobPlugin_0", "drp-dpa-formplugin")
				+ index + "  qty" + qty);

		// Adds exactly one whatever the order-quantity rule is; for example 4 becomes 5, while
		// reduce steps by the rule quantity.
		this.setValue(qtyname, qty.add(ONE), index);
	}

	protected void reduce(int index, String qtyname) {
		BigDecimal qty = (BigDecimal) getModel().getValue(qtyname, index);
		// Quantity is only lowered while it is positive, and not below zero. For example, qty 3
		// with step 5 gives 0.
		if (qty.compareTo(ZERO) > 0) {
			// With a rule quantity of 10 and a row quantity of 25 the step is 10, giving 15; a
			// second press gives 5, a third gives 0.
			BigDecimal subQty = getOrderQuantityNum(index);
			this.setValue(qtyname, qty.subtract(subQty).max(ZERO), index);
		}
	}

	/**
	 * Returns the decrement step for the minus button. It is 1 unless strong control and
	 * order-quantity are on and a rule exists. Otherwise it is the rule's qty; a rule qty of 10
	 * gives a step of 10.
	 */
	private BigDecimal getOrderQuantityNum(int index) {
		if (!isOrderQuantityStrongControl())
			return ONE;
		if (!this.isUseOrderQuantity(index))
			return ONE;
		// The rule is looked up by owner, customer, row warehouse, item, unit and assist
		// attribute, and OrderQuantityUtil gets the page cache to keep results in.
		Object owner = this.getOwnerF7PKValue();
		Object customer = this.getCustomerF7PKValue();
		Object warehouse = this.getEntryF7PKValue("itementry", "entrywarehouse", index);
		Object item = this.getEntryF7PKValue("itementry", "item", index);
		Object unit = this.getEntryF7PKValue("itementry", "unit", index);
		Object assistattr = this.getEntryF7PKValue("itementry", "assistattr", index);
		IPageCache pageCache = this.getPageCache();
		Map<String, BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(owner, customer, warehouse, item,
				unit, assistattr, pageCache);

		if (orderQuantity == null || orderQuantity.get("qty") == null) {
			return ONE;
		}
		return orderQuantity.get("qty").stripTrailingZeros();
	}

	/**
	 * 显示辅助属性
	 * 
	 * @param index
	 */
	protected void showItemAttr(int index) {
		Object item = this.getModel().getValue("item", index);
		Object assistattr = this.getModel().getValue("assistattr", index);
		BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", index);
		Object price = this.getModel().getValue("primprice", index);
		Object unit = this.getModel().getValue("unit", index);
		Object ownerId = this.getOwnerF7PKValue();
		Object customerId = this.getCustomerF7PKValue();
		// Both channels must be chosen before the attribute picker opens; otherwise only an error
		// notification is shown.
		if (ownerId == null || customerId == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择要货渠道及供货渠道", "PurOrderMobPlugin_1", "drp-dpa-formplugin"));
			return;
		}
		// entryindex travels to mdr_mobchooseitemattr, and updateEntryInfo reads it back from the
		// returned map to know which row to update.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entryindex", index);

		params.put("ownerid", ownerId);
		params.put("customerid", customerId);
		// item and unit are cast and read without a null check, so the row must already have both;
		// assistattr is optional and passed only when set.
		params.put("itemid", ((DynamicObject) item).getPkValue());
		if (assistattr != null)
			params.put("assistattrid", ((DynamicObject) assistattr).getPkValue());
		params.put("unitid", ((DynamicObject) unit).getPkValue());
		params.put("qty", qty);
		params.put("price", price);
		params.put("operate", EDIT);
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setCustomParams(params);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("mdr_mobchooseitemattr");
		// Closing the picker comes back through closedCallBack with the action id editEntryInfo.
		parameter.setCloseCallBack(new CloseCallBack(this, "editEntryInfo"));
		getView().showForm(parameter);
	}

	/*
	 * 调起应收、账款操作
	 */
	protected void createMoneyDebt() {
		// The status is loaded from the stored mdr_saleorder record rather than from the form, so
		// the check uses the saved state.
		QFilter filter = new QFilter("id", "=", getId());
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject saleorderInfo = BusinessDataServiceHelper.loadSingle("mdr_saleorder", "id,orderstatus,paystatus",
				filters);
		// If no stored order has this id, for example an unsaved bill, nothing opens and nothing
		// is thrown.
		if (saleorderInfo != null) {
			// Allowed stored statuses are C, D, E, G, H and J; any other status throws a business
			// exception with the localized message.
			if ("C".equals(saleorderInfo.get("orderstatus")) || "D".equals(saleorderInfo.get("orderstatus"))
					|| "E".equals(saleorderInfo.get("orderstatus")) || "G".equals(saleorderInfo.get("orderstatus"))
					|| "H".equals(saleorderInfo.get("orderstatus")) || "J".equals(saleorderInfo.get("orderstatus"))) {
				MobileFormShowParameter parameter = new MobileFormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Floating);
				parameter.setFormId("mdr_money_debt_mob");
				parameter.setCustomParam("orderid", getId());
				getView().showForm(parameter);
			} else {
				throw new KDBizException(ResManager.loadKDString("待分货、待发货、部分发货、待收货、已收货、已完成的单据才能关联生成！",
						"PurOrderMobPlugin_2", "drp-dpa-formplugin"));
			}
		}
	}

	/**
	 * 删除商品
	 */
	protected void deleteItem() {
		// Deletion waits for the user: only a Yes answer under deleteEntryCallBack reaches
		// deleteEntry in confirmCallBack.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteEntryCallBack", this);
		this.getView().showConfirm(
				ResManager.loadKDString("确认删除该商品吗？", "PurOrderMobPlugin_3", "drp-dpa-formplugin"),
				MessageBoxOptions.YesNo, ConfirmTypes.Wait, confirmCallBacks);
	}

	/**
	 * 操作框回调
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Each callback id continues a flow started elsewhere: row deletion, save after the stock
		// warning, the limit check after the submit stock warning, and promotion adjustment plus a
		// second limit check after the limit warning.
		switch (messageBoxClosedEvent.getCallBackId()) {
		case "deleteEntryCallBack":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				deleteEntry();
			} else {
				return;
			}
			break;
		case "saveCallBack":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				this.getView().invokeOperation(SAVE);
			} else {
				return;
			}
			break;
		case "submitCallBack":
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				this.orderLimitCheck();
			} else {
				return;
			}
			break;
		case "limitCallBack":
			// On confirming the limit warning the rows are first adjusted by the promotion results
			// of the exceeded rules, then checked again; only a clean second check submits.
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				refreshModelByPromotionOrder();
				this.orderLimitAgainCheck();

			} else {
				return;
			}
			break;
		default:
			break;
		}
	}

	protected void refreshModelByPromotionOrder() {
		// operateremark holds the comma-joined limit rule ids written by orderLimitCheck; their
		// promotion policies decide which executions are applied below.
		DynamicObject data = this.getModel().getDataEntity(true);
		String strruleids = data.getString("operateremark");
		Set<Object> promotionpolicyids = new HashSet<Object>();
		Object policyid = null;
		Set<Object> policyids = new HashSet<Object>();
		DynamicObjectCollection limits = QueryServiceHelper.query("dpm_limit", "id,policy.promotionpolicy",
				new QFilter("id", "in", strruleids.split(",")).toArray());
		for (DynamicObject limit : limits) {
			promotionpolicyids.add(limit.get("policy.promotionpolicy"));
		}
		PromotionApiResult promotionResult = null;
		// An empty cache key means results are read by the saved order id; otherwise they are read
		// from the live cache under that key.
		String cachekey = data.getString("promotioncachekey");
		if (cachekey.isEmpty()) {
			// The primary key is cast to a primitive long, so this branch expects a saved order
			// whose id is a Long.
			long orderid = (long) data.getPkValue();
			promotionResult = PromotionServiceHelper.getPromotionResult(Long.valueOf(orderid));
		} else {
			promotionResult = PromotionServiceHelper.getPromotionResult(cachekey);
		}

		List<DynamicObject> executions = promotionResult.getExecutions();

		Set<Integer> rows = new HashSet<Integer>();
		Set<Object> adjustedEntryIds = new HashSet<Object>();
		StringBuilder stringBuilder = new StringBuilder();

		// With no executions the method returns before any row change, recalculation or cache
		// clean-up.
		if (executions == null || executions.isEmpty()) {
			return;
		}
		DynamicObjectCollection entryentity = null;
		String type = "";
		Object entryid = null;
		// entrycol is the algorithm's view of itementry; the position i in it is used directly as
		// the model row index in setValue.
		DynamicObjectCollection entrycol = this.getAlgorithm().getEntry();
		BigDecimal sumamountdiff = BigDecimal.ZERO;
		BigDecimal amountdiff = BigDecimal.ZERO;
		BigDecimal pricediff = BigDecimal.ZERO;
		// Only executions whose policy belongs to an exceeded limit rule are applied; their policy
		// ids are collected so the cache context can be removed at the end.
		for (DynamicObject execution : executions) {
			policyid = execution.getDynamicObject("policy").getPkValue();
			if (policyid == null || !promotionpolicyids.contains(policyid))
				continue;
			policyids.add(policyid);
			entryentity = execution.getDynamicObjectCollection("entryentity");
			if (entryentity == null || entryentity.isEmpty()) {
				continue;
			}
			for (DynamicObject entry : entryentity) {
				type = entry.getString("type");
				// orderdiff entries adjust the whole order and are summed for spreading over rows
				// later; other entries name one row through entryid.
				if (type.compareTo("orderdiff") == 0) {
					sumamountdiff = sumamountdiff.add(entry.getBigDecimal("amountdiff"));
					continue;
				}
				entryid = entry.get("entryid");
				if (entryid == null) {
					continue;
				}
				for (int i = 0; i < entrycol.size(); i++) {
					DynamicObject entryc = entrycol.get(i);
					if (entryc.getPkValue().equals(entryid)) {
						// A matching addpresent entry marks its gift row for deletion and records
						// its source row ids, so those rows are flagged further down.
						if (type.compareTo("addpresent") == 0) {
							rows.add(i);
							stringBuilder.append(entry.get("sourceentryids"));
							stringBuilder.append(',');
							break;
						}
						amountdiff = entry.getBigDecimal("amountdiff");
						pricediff = entry.getBigDecimal("pricediff");
						// 单价调整为负时，按数量折算到调整金额中
						if (pricediff.compareTo(BigDecimal.ZERO) < 0) {
							// Example: pricediff -2 on a row of qty 5 with amountdiff 0 gives
							// amountdiff -10.
							amountdiff = amountdiff.add(pricediff.multiply(entryc.getBigDecimal("qty")));
						}
						// Only a negative adjustment changes the row; subtracting it raises
						// promotionamount, so 30 with an amountdiff of -10 becomes 40.
						if (amountdiff.compareTo(BigDecimal.ZERO) < 0) {
							// 调整金额为负，计入促销金额
							BigDecimal promotionamount = entryc.getBigDecimal("promotionamount");
							this.setValue("promotionamount", promotionamount.subtract(amountdiff), i);
						}
						adjustedEntryIds.add(entryid);
						break;
					}
				}

			}
		}
		// Gift rows are removed in one call after the scan, so the indexes gathered during it are
		// not shifted by earlier deletions.
		if (rows != null && rows.size() > 0) {
			deleteEntry(rows);
		}

		if (sumamountdiff.compareTo(BigDecimal.ZERO) < 0) {
			// 整单调整金额为负，需要分摊到各行
			BigDecimal totalitemamount = data.getBigDecimal("totalitemamount");
			BigDecimal itemamount = BigDecimal.ZERO;
			BigDecimal promotionamount = BigDecimal.ZERO;
			for (int i = 0; i < entrycol.size(); i++) {
				DynamicObject entryc = entrycol.get(i);
				itemamount = entryc.getBigDecimal("itemamount");
				if (itemamount.compareTo(BigDecimal.ZERO) > 0) {
					// Each row with a positive itemamount takes a share in proportion to it,
					// rounded half-up to 2 places. Example: sumamountdiff -30, itemamount 200,
					// totalitemamount 600 gives -10, so that row's promotionamount rises by 10.
					amountdiff = sumamountdiff.multiply(itemamount).divide(totalitemamount, 2, RoundingMode.HALF_UP);
					promotionamount = entryc.getBigDecimal("promotionamount");
					this.setValue("promotionamount", promotionamount.subtract(amountdiff), i);
					if (!adjustedEntryIds.contains(entryc.getPkValue())) {
						adjustedEntryIds.add(entryc.getPkValue());
					}
				}
			}
		}

		// Adjusted rows, and rows whose id appears as text in the joined source id list, get
		// limitentryid set to 1.
		if (adjustedEntryIds.size() > 0 || stringBuilder.length() > 0) {
			// 标记调整过的行
			String entryids = stringBuilder.toString();
			for (int i = 0; i < entrycol.size(); i++) {
				Object pkid = entrycol.get(i).getPkValue();
				if (adjustedEntryIds.contains(pkid) || entryids.contains(pkid.toString())) {
					this.setValue("limitentryid", 1L, i);
				}
			}
		}
		// 调整后需要重新计算
		this.getAlgorithm().calAfterExecutePromotion();
		// With a live cache key, the policies applied here are removed from the cached promotion
		// context through PromotionServiceHelper.
		if (!cachekey.isEmpty() && policyids.size() > 0) {
			PromotionServiceHelper.removeContextFromPolicy(cachekey, policyids);
		}
	}

	/**
	 * Converts the set of row indexes into the array form deleteEntryRows takes; the only caller
	 * passes a non-empty set.
	 */
	private void deleteEntry(Set<Integer> rows) {
		int j = 0;
		int rowindex[] = new int[rows.size()];
		for (Integer index : rows) {
			rowindex[j++] = index;
		}
		this.getModel().deleteEntryRows("itementry", rowindex);
	}

	/**
	 * 跳转到发货记录页面
	 */
	protected void toDeliveryRecordPage() {
		// Opens the generic mobile list over bbc_delivery_record in a floating window, passing
		// this order's id as orderid.
		MobileListShowParameter parameter = new MobileListShowParameter();
		parameter.setFormId("bos_moblist");
		parameter.setBillFormId("bbc_delivery_record");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCustomParam("orderid", getId());
		this.getView().showForm(parameter);
	}

	/**
	 * 跳转到收款记录页面
	 */
	protected void toPayRecordPage() {
		// Same pattern as the delivery page, but over mdr_money_receiveinh receipt records.
		MobileListShowParameter parameter = new MobileListShowParameter();
		parameter.setFormId("bos_moblist");
		parameter.setBillFormId("mdr_money_receiveinh");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCustomParam("orderid", getId());
		this.getView().showForm(parameter);
	}

	/**
	 * 跳转至增加商品的页面
	 */
	protected void toItemAddPage() {
		// The chooser gets customer, owner and header warehouse; its returned list of maps comes
		// back under addItemEntry, and each map becomes one new row through addItem.
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("mdr_item_addtoentry");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		Map<String, Object> map = new HashMap<String, Object>();
		// 客户id
		map.put("customerid", this.getCustomerF7PKValue());
		// 供货渠道id
		map.put("ownerid", this.getOwnerF7PKValue());
		// 仓库id
		map.put("warehouseid", getF7PKValue("warehouse"));
		parameter.setCustomParams(map);
		parameter.setCloseCallBack(new CloseCallBack(this, "addItemEntry"));
		this.getView().showForm(parameter);
	}

	/**
	 * 跳转到商品信息编辑页面
	 */
	protected void toItemEntryPage(int index) {
		// Passes the row's unit, quantity, price, tax, discount and amount fields to
		// bbc_salerorder_itementry; reference fields are sent as primary keys by
		// setItemEntryColumnToCustomParam.
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setFormId("bbc_salerorder_itementry");

		this.setItemEntryColumnToCustomParam(parameter, "unit", index);
		this.setItemEntryColumnToCustomParam(parameter, "alterqty", index);
		this.setItemEntryColumnToCustomParam(parameter, "qty", index);
		// 基本单位
		this.setItemEntryColumnToCustomParam(parameter, "baseunit", index);
		this.setItemEntryColumnToCustomParam(parameter, "alterbaseqty", index);
		this.setItemEntryColumnToCustomParam(parameter, "baseqty", index);
		// 辅助单位
		this.setItemEntryColumnToCustomParam(parameter, "assistunit", index);
		this.setItemEntryColumnToCustomParam(parameter, "alterassistqty", index);
		this.setItemEntryColumnToCustomParam(parameter, "assistqty", index);
		// 现存量
		this.setItemEntryColumnToCustomParam(parameter, "storeqty", index);

		this.setItemEntryColumnToCustomParam(parameter, "primprice", index);
		this.setItemEntryColumnToCustomParam(parameter, "primamount", index);
		this.setItemEntryColumnToCustomParam(parameter, "custchangeprice", index);

		this.setItemEntryColumnToCustomParam(parameter, "taxrate", index);
		this.setItemEntryColumnToCustomParam(parameter, "taxprice", index);

		this.setItemEntryColumnToCustomParam(parameter, "discounttype", index);
		this.setItemEntryColumnToCustomParam(parameter, "discount", index);
		this.setItemEntryColumnToCustomParam(parameter, "discountamount", index);
		this.setItemEntryColumnToCustomParam(parameter, "itemamount", index);
		this.setItemEntryColumnToCustomParam(parameter, "promotionamount", index);
		this.setItemEntryColumnToCustomParam(parameter, "rebateamount", index);
		this.setItemEntryColumnToCustomParam(parameter, "actualtaxprice", index);
		this.setItemEntryColumnToCustomParam(parameter, "taxamount", index);
		this.setItemEntryColumnToCustomParam(parameter, "tax", index);
		this.setItemEntryColumnToCustomParam(parameter, "amount", index);
		this.setItemEntryColumnToCustomParam(parameter, "hightpriceratio", index);
		this.setItemEntryColumnToCustomParam(parameter, "price", index);

		// The UPDATE_ITEM_ENTRY action is matched in closedCallBack with an empty case, so the
		// page's return data is not written back to the row.
		parameter.setCloseCallBack(new CloseCallBack(this, UPDATE_ITEM_ENTRY));
		this.getView().showForm(parameter);
	}

	/**
	 * 设置单据体字段值传入至FormShowParameter的自定义参数
	 */
	protected void setItemEntryColumnToCustomParam(FormShowParameter parameter, String key, int index) {
		Object value = this.getModel().getValue(key, index);
		// Reference values are reduced to their primary key so the parameter holds a plain value;
		// other values, null included, pass unchanged.
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		parameter.setCustomParam(key, value);
	}

	/**
	 * 打开子页面回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Action ids are the names given to CloseCallBack when each child form opened; the return
		// data type depends on the action, such as a list of maps for addItemEntry and a single
		// map for editEntryInfo.
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
		case "addItemEntry":
			addItemEntry((List<Map<String, Object>>) returnData);
			break;
		case "editEntryInfo":
			updateEntryInfo((Map<String, Object>) returnData);
			break;
		case UPDATE_ITEM_ENTRY:
			break;
		case "refreshEvaluateCount":
			this.setEvaluateCount();
			break;
		case "chooseAddress":
			setAddress(returnData);
			break;
		case "chooseReceipt":
			setReceipt(returnData);
			break;
		case "drm_account_type_select":
			accountTypeSelectCloseCallBack((Map<String, Object>) returnData);
			break;
		case "dpm_executionselect_mob":
			executionSelectMobCloseCallBack(returnData);
			break;
		default:
			break;
		}

	}

	private void setReceipt(Object returnData) {
		if (returnData != null) {
			// The flag is cleared so that setting the receipt does not run change handling, and
			// set again afterwards.
			triggerChangeEvent = false;
			setValue("receipt", returnData);
			triggerChangeEvent = true;
		}
	}

	private void setAddress(Object returnData) {
		if (returnData != null) {
			// With change handling off, the chosen address is written, copied into the header
			// contact fields and every row, and then the address field itself is cleared.
			triggerChangeEvent = false;
			setConsigneeAddressF7Value(returnData);
			setConsigneeInfo();
			syncEntryConsigneeInfo();
			// The address reference is cleared once its values are copied, the same as in the
			// consigneeaddress branch of propertyChanged.
			setConsigneeAddressF7Value(null);
			triggerChangeEvent = true;
		}
	}

	/**
	 * Copies contact name, telephone and detailed address from the selected address into the
	 * header text fields; with no address selected nothing changes.
	 */
	private void setConsigneeInfo() {
		DynamicObject address = getConsigneeAddressF7Value();
		if (address != null) {
			setTextFieldValue("consignee", address.getString("contactname"));
			setTextFieldValue("consigneephone", address.getString("telephone"));
			setTextFieldValue("address", address.getString("detailaddress"));
		}
	}

	private void syncEntryConsigneeInfo() {
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("itementry");
		if (count == 0) {
			return;
		}
		// Every row gets the address reference and the header contact fields;
		// setEntryConsigneeInfo reads the header fields, so setConsigneeInfo has to run first.
		Object pk = getConsigneeAddressF7Value();
		for (int i = 0; i < count; i++) {
			setRowValue("entryconsigneeaddress", pk, i);
			setEntryConsigneeInfo(i);
		}
	}

	/**
	 * F7过滤监听
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();
		switch (key) {
		case "customer":
			// Customer choices are narrowed by the filter from UserUtil.getCommonUserOwnersFilter.
			F7Utils.addF7Filter(e, UserUtil.getCommonUserOwnersFilter());
			break;
		case "receipt":
			// Receipt and address use custom mobile pickers instead of the standard lookup: the
			// form opens with owner and customer, the default lookup is cancelled, and the choice
			// returns through closedCallBack.
			Map<String, Object> customParams = new HashMap<String, Object>();
			customParams.put("ownerid", this.getOwnerF7PKValue());
			customParams.put("customerid", this.getCustomerF7PKValue());
			customParams.put("isf7", "true");
			showMobileForm("mdr_myreceipt_mobile", customParams, "chooseReceipt");
			e.setCancel(true);
			break;
		case "consigneeaddress":
			customParams = new HashMap<String, Object>();
			customParams.put("ownerid", this.getOwnerF7PKValue());
			customParams.put("customerid", this.getCustomerF7PKValue());
			customParams.put("isf7", "true");
			showMobileForm("mdr_myaddress_mob", customParams, "chooseAddress");
			e.setCancel(true);
			break;
		case "saler":
			List<Object> list = CustomerSalerUtil.queryCustomerSalerPK(this.getCustomerF7PKValue(),
					this.getOwnerF7PKValue());
			// 0 is added to the saler range, so the range always holds at least one id even when
			// the customer has no salers.
			list.add(0L);
			e.getFormShowParameter().setCustomParam("rang", list);
			break;
		case "dispatcher":
			Set<Object> ids = UserUtil.getDispathcerIds(getOwnerF7PKValue());
			// Same as the saler range: 0 is added to the dispatcher ids of the owner so the set is
			// never empty.
			ids.add(0l);
			e.getFormShowParameter().setCustomParam("rang", ids);
			break;
		case "warehouse":
			F7Utils.addF7Filter(e, getWareHouseFilter());
			break;
		case "entrywarehouse":
			// The row warehouse filter depends on the row; item, unit and the owner id are also
			// passed, with the owner sent under the customerid key.
			F7Utils.addF7Filter(e, getEntryWareHouseFilter(rowIndex));
			FormShowParameter param = e.getFormShowParameter();
			param.setCustomParam("itemid", getEntryF7PKValue("itementry", "item", rowIndex));
			param.setCustomParam("unitid", getEntryF7PKValue("itementry", "unit", rowIndex));
			param.setCustomParam("customerid", getOwnerF7PKValue());
			e.setFormShowParameter(param);
			break;
		default:
			break;
		}

	}

	/**
	 * Shared by the receipt and address lookups; a null parameter map or an empty callback name is
	 * left off the show parameter.
	 */
	private void showMobileForm(String formId, Map<String, Object> customParams, String closeMethod) {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setFormId(formId);
		if (customParams != null) {
			parameter.setCustomParams(customParams);
		}
		if (StringUtils.isNotEmpty(closeMethod)) {
			parameter.setCloseCallBack(new CloseCallBack(this, closeMethod));
		}
		getView().showForm(parameter);
	}

	/**
	 * An empty rule result becomes a filter on id 0 instead of an in filter over an empty list.
	 */
	private QFilter getWareHouseFilter() {
		List<Object> ids = WarehouseRuleUtil.getWarehouseList(this.getOwnerF7PKValue(), this.getCustomerF7PKValue());
		if (ids.isEmpty())
			return new QFilter("id", "=", 0l);
		return new QFilter("id", "in", ids);

	}

	private QFilter getEntryWareHouseFilter(int rowIndex) {
		// Without the warehouse rule, the owner's warehouses from WarehouseRuleUtil.queryWarehouse
		// are allowed; with it, the list also depends on the customer and the row item, and an
		// empty list stays an in filter.
		if (!isUseWareHouseRule()) {
			return getWareFilterByCustomer(this.getOwnerF7PKValue());
		}
		Object itemId = this.getEntryF7PKValue("itementry", "item", rowIndex);
		List<Object> ids = WarehouseRuleUtil.getWarehouseList(this.getOwnerF7PKValue(), this.getCustomerF7PKValue(),
				itemId);
		return new QFilter("id", "in", ids);

	}

	/**
	 * 是否启用仓库规则
	 * 
	 * @return 是否启用仓库规则
	 */
	protected boolean isUseWareHouseRule() {
		IPageCache pc = this.getPageCache();
		String value = pc.get(CACHE_KEY_USEWAREHOUSERULE);
		// 没有缓存时查询参数并缓存
		if (StringUtils.isEmpty(value)) {
			// The flag is stored as its string form and read back with Boolean.parseBoolean;
			// SysParamsUtil is queried only when the cache holds nothing.
			Boolean useWareHouseRule = SysParamsUtil.isUseWareHouseRule();
			value = useWareHouseRule.toString();
			pc.put(CACHE_KEY_USEWAREHOUSERULE, value);
		}
		return Boolean.parseBoolean(value);
	}

	private QFilter getWareFilterByCustomer(Object customerId) {
		// Same empty-list handling as getWareHouseFilter: no warehouses gives a filter on id 0.
		List<Object> list = WarehouseRuleUtil.queryWarehouse(customerId);
		if (list.isEmpty())
			return new QFilter("id", "=", 0l);
		else
			return new QFilter("id", "in", list);
	}

	/**
	 * Any row click on the execution list opens the picker; the clicked row is not read, since the
	 * picker lists all executions under the cache key.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		Control billList = (Control) evt.getSource();
		String key = billList.getKey();
		switch (key) {
		case EXECUTIONS_LIST:
			openExecutionSelectMobPage();
			break;
		default:
			break;
		}
	}

	/**
	 * 操作执行后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String key = e.getOperateKey();
		// Nothing runs after a failed operation; a missing operation result counts as success.
		if (!this.getOperationResult(e)) {
			return;
		}
		switch (key) {
		case SAVE:
			// After a successful save or submit, the current user's cart lines for this customer
			// and owner pair with ispurchasing 0 are deleted.
			this.deleteShoppingCart();
			break;
		case SUBMIT:
			this.deleteShoppingCart();
			break;
		case "evaluate":
			showEvaluateAdd();
			break;
		case TO_CHANGE:
			// A successful change operation is chained directly into the modify operation.
			getView().invokeOperation("modify");
			break;
		case TO_SIGN:
			toSignPage();
			break;
		case TO_EVALUATE:
			toEvaluate();
			break;
		case CONFIRMCHANGE:
			getView().showSuccessNotification(
					ResManager.loadKDString("确认变更成功", "PurOrderMobPlugin_4", "drp-dpa-formplugin"));
			break;
		case ORDER_EVALUATE:
			toOrderEvaluate();
			break;
		}

	}

	protected boolean getOperationResult(AfterDoOperationEventArgs e) {
		OperationResult result = e.getOperationResult();
		return result == null ? true : result.isSuccess();
	}

	protected void toEvaluate() {
		Object id = this.getId();
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("mdr_evaluate_mobview");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCustomParam("orderid", id);
		this.getView().showForm(parameter);
	}

	/**
	 * 跳转至签收页面
	 */
	protected void toSignPage() {
		Object id = this.getId();
		MobileListShowParameter parameter = new MobileListShowParameter();
		parameter.setFormId("bos_moblist");
		parameter.setBillFormId("bbc_delivery_record");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCustomParam("orderid", id);
		this.getView().showForm(parameter);
	}

	/**
	 * 显示评价表单
	 */
	protected void showEvaluateAdd() {
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("mdr_evaluate_mobadd");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("orderid", this.getId());
		parameter.setCustomParams(map);
		this.getView().showForm(parameter);
	}

	/**
	 * 清空购物车
	 */
	protected void deleteShoppingCart() {
		// The cart's owner field is matched against this order's customer, and the cart's customer
		// field against this order's owner.
		QFilter filter = new QFilter("owner.id", "=", this.getCustomerF7PKValue());
		filter.and("customer.id", "=", this.getOwnerF7PKValue());
		filter.and("user.id", "=", UserUtil.getUserID());
		filter.and("ispurchasing", "=", "0");
		DeleteServiceHelper.delete("mdr_shopping_cart", filter.toArray());
	}

	/**
	 * 返回首页
	 */
	protected void goToIndex() {
		this.getView().close();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		getModel().setDataChanged(false);// 标记数据没有改变过，以此关闭页面时不提示保存
	}

	/**
	 * 字段修改事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// The guard clears the flag while a change is handled, so that the changes its handler
		// makes are ignored, and sets it again at the end.
		if (triggerChangeEvent) {
			// 取消修改事件监听
			triggerChangeEvent = false;
		} else {
			return;
		}
		int index = this.getRowIndex(e);

		switch (key) {
		case ("transportprice"):
			// Transport price and transport amount exclude each other: setting one writes 0 to the
			// other, and since the flag is off that write is not handled again.
			this.setValue("transportamount", 0);
			break;
		case ("transportamount"):
			this.setValue("transportprice", 0);
			break;
		case "consigneeaddress":
			setConsigneeInfo();
			syncEntryConsigneeInfo();
			// The address reference is cleared after its values reach the header and rows, as
			// setAddress does.
			setConsigneeAddressF7Value(null);
			break;
		case "warehouse":
			syncEntryWareHouse();
			break;
		case "arrivaldate":
			arrivalDateChange();
			break;
		case "confirmarrivaldate":
			confirmArrivalDateChange();
			// The header confirmed date reaches all rows first, so batchReCalPrice prices each row
			// by its new confirmed date.
			batchReCalPrice();
			break;
		case "customer":
			setF7Value("directcustomer", getCustomerF7PKValue());
			break;
		case "saler":
			salerChanged();
			break;
		case "isusebalance":
			useBalanceChanged();
			break;
		case "rebateaccounttype":
			rebateAccountTypeChanged(e);
			break;
		case "usedrebate":
			usedRebateChanged(e);
			break;
		case "owner":
			setSaleOrg();
			break;
		case "billtypeid":
			setBillParameters();
			break;
		default:
			// Any other key is handed to the row handler, which ignores gift rows and keys it does
			// not know.
			propertyChangedOnItem(e, index);
			break;
		}
		// Runs for every handled key; only owner, customer, orderdate, totalqty, qty, taxprice and
		// price refresh the execution list.
		propertyChangeRefreshExecutionList(key);
		// 恢复修改事件监听
		triggerChangeEvent = true;
	}

	private void salerChanged() {
		// The department becomes the default admin org of the chosen saler.
		Object salerid = this.getF7PKValue("saler");
		setValue("department", UserUtil.getDefaultAdminOrgID(salerid));

	}

	/**
	 * 头字段（要求交货日期）改变
	 */
	private void arrivalDateChange() {
		Date date = getDateFieldValue("arrivaldate");
		if (date == null) {
			return;
		}

		// DateUtil.getBeforeDay(now, 0) is the lower bound; an earlier date is raised to it and a
		// notice shows the bound.
		Date limitDate = DateUtil.getBeforeDay(new Date(), 0);
		if (date.before(limitDate)) {
			date = limitDate;
			setDateFieldValue("arrivaldate", limitDate);
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("要求交货日期不能早于：", "PurOrderMobPlugin_5",
							"drp-dpa-formplugin") + DateUtil.getDateFormat(limitDate));
		}
		// After a change, the header confirmed date and every row's required and confirmed dates
		// all take this date.
		syncEntryArrivalDate(date);
		setDateFieldValue("confirmarrivaldate", date);
		syncEntryConfirmArrivalDate(date);
	}

	/**
	 * 同步分录要求交货日期，确认交期
	 */
	private void syncEntryArrivalDate(Date date) {
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("itementry");
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			this.setRowValue("entryarrivaldate", date, i);
			this.setRowValue("entryconfirmarrivaldate", date, i);

		}

	}

	private void syncEntryConfirmArrivalDate(Date confirmDate) {
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount("itementry");
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			this.setRowValue("entryconfirmarrivaldate", confirmDate, i);
		}
	}

	/**
	 * 确认交期修改
	 */
	private void confirmArrivalDateChange() {
		Date confirmDate = getDateFieldValue("confirmarrivaldate");
		if (confirmDate == null) {
			return;
		}
		Date now = new Date();
		Date today = DateUtil.getNowDate();
		// The date is compared with DateUtil.getNowDate(), but when it is earlier it is replaced
		// by new Date(), the current moment.
		if (confirmDate.before(today)) {
			confirmDate = now;

			this.getView()
					.showSuccessNotification(ResManager.loadKDString("确认交货日期不早于：", "PurOrderMobPlugin_6",
							"drp-dpa-formplugin") + DateUtil.getDateFormat(now));
		}
		setDateFieldValue("confirmarrivaldate", confirmDate);
		syncEntryConfirmArrivalDate(confirmDate);
	}

	/**
	 * 遍历行，重新计算单价
	 */
	private void batchReCalPrice() {
		// Rows are repriced only when the system prices by confirmed date; otherwise a date change
		// leaves prices as they are.
		if (!SysParamsUtil.isPriceByConfirmarrivedate()) {
			return;
		}
		int count = this.getModel().getEntryRowCount("itementry");
		for (int i = 0; i < count; i++) {
			setPrice(i);
		}
	}

	private void setPrice(int index) {
		Object itemPK = this.getEntryF7PKValue("itementry", "item", index);
		Object unitPK = this.getEntryF7PKValue("itementry", "unit", index);
		setPrice(index, itemPK, unitPK);
	}

	private void setPrice(int index, Object itemPK, Object unitPK) {
		DynamicObject rowInfo = this.getRowInfo("itementry", index);
		BigDecimal qty = rowInfo.getBigDecimal("qty");
		Date date = new Date();
		// The price date is today unless the system prices by confirmed date, in which case the
		// row's confirmed date is used.
		if (SysParamsUtil.isPriceByConfirmarrivedate()) {
			date = this.getRowInfo("itementry", index).getDate("entryconfirmarrivaldate");
		}
		DynamicObject assistattr = (DynamicObject) rowInfo.get("assistattr");
		// A row without an assist attribute is priced with attribute id 0.
		Object attrid = 0L;
		if (assistattr != null) {
			attrid = assistattr.getPkValue();
		}
		BigDecimal itemPrice = PriceUtil.getItemPrice(getOwnerF7PKValue(), getCustomerF7PKValue(), itemPK, unitPK,
				attrid, qty, date);
		// setScale(2, 4) uses rounding mode 4, half-up, so 12.345 becomes 12.35.
		itemPrice = itemPrice.setScale(2, 4);
		this.setRowValue("primprice", itemPrice, index);
		this.getAlgorithm().calPrimAmount(index);
		// If the user has changed this row's price, only primprice follows the list price;
		// otherwise price follows too and hightpriceratio resets to 0.
		boolean custchangeprice = rowInfo.getBoolean("custchangeprice");
		if (!custchangeprice) {
			this.setRowValue("price", itemPrice, index);
			this.setRowValue("hightpriceratio", 0, index);
		}
	}

	/**
	 * Same lookup as setPrice but it returns the raw price without rounding or writing;
	 * createItemRow uses it for cart rows.
	 */
	private BigDecimal getPrice(int index, Object itemPK, Object unitPK, BigDecimal qty, Object attrid) {
		Date date = new Date();
		if (SysParamsUtil.isPriceByConfirmarrivedate()) {
			date = this.getRowInfo("itementry", index).getDate("entryconfirmarrivaldate");
		}
		if (attrid == null) {
			attrid = 0L;
		}
		return PriceUtil.getItemPrice(getOwnerF7PKValue(), getCustomerF7PKValue(), itemPK, unitPK,
				attrid, qty, date);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case SAVE:
		case SUBMIT:
		case AUDIT:
			// checkTel runs first and may write back a trimmed customerphone; checkStatus then
			// checks the stored status. Either failing cancels the operation.
			if (checkTel() && checkStatus(key)) {// 检查电话和单据状态
				// An order-quantity message cancels only under strong control, and in that case
				// checkOrderQuantity has already set the rows to the suggested quantities.
				String errorMsg = checkOrderQuantity();
				if (!StringUtils.isEmpty(errorMsg)) {
					doWhenOrderQuantityFailed(e, errorMsg);
				}
			} else {
				e.setCancel(true);
			}
			break;
		case UNSUBMIT:
		case UNAUDIT:
		case DELETE:
		case WITHDRAW:
		case TO_VALID:
			FormOperate op = (FormOperate) e.getSource();
			// These operations get the variable ismob set to "true" on their operate option.
			op.getOption().setVariableValue("ismob", "true");
			break;
		case OP_CHECKSAVE:
		case OP_CHECKSUBMIT:
			// The check operations are not cancelled here; orderInventoryCheck decides whether to
			// invoke save or go on to the limit check and submit.
			orderInventoryCheck(key);
			break;
		case "close":
			break;
		default:
			break;
		}

	}

	/**
	 * 提交订单限定数量超额判定
	 */
	private void orderLimitCheck() {
		DynamicObject data = this.getModel().getDataEntity(true);
		// Builds a promotion order from the current data, gifts included, and validates it against
		// limit rules.
		PromotionOrder promotionorder = new SaleOrderAlgorithm(data, null, null).buildPromotionOrderWithPresent();

		LimitResult limitResult = PromotionServiceHelper.validateLimitRule(promotionorder, false);
		StringBuilder stringBuilder = new StringBuilder();
		boolean iserror = false;
		Set<Object> ruleids = new HashSet<Object>();
		Object ruleid = null;
		if (!limitResult.isSuccessExecuteLimit()) {
			Map<Object, LimitResultEntry> limitResultEntries = limitResult.getLimitResultEntries();
			for (LimitResultEntry limitResultEntry : limitResultEntries.values()) {
				// Each failed entry adds its rule id and an item and remaining-quantity message;
				// iserror becomes true once any failed entry has isactonpolicy false, and then
				// only an error is shown.
				if (limitResultEntry.getExecuteResult() == false) {
					if (iserror == false) {
						if (!limitResultEntry.isactonpolicy()) {
							iserror = true;
						}
					}
					ruleid = limitResultEntry.getRuleId();
					ruleids.add(ruleid);
					stringBuilder.append(String.format(ResManager.loadKDString("%s，可用余量为%s。", "PurOrderMobPlugin_36",
							"drp-dpa-formplugin"), limitResultEntry.getItemName(),
							limitResultEntry.getLeftLimitQty().stripTrailingZeros().toPlainString()));
				}
			}
		}
		// Failed rule ids are stored comma-joined in operateremark, for example "11,12" in set
		// order, and refreshModelByPromotionOrder reads them back.
		if (ruleids.size() > 0) {
			StringBuilder strruleids = new StringBuilder();
			for (Object object : ruleids) {
				strruleids.append(object);
				strruleids.append(',');
			}
			this.setValue("operateremark", strruleids.substring(0, strruleids.length() - 1));
		}
		// When every failure is tied to a policy, the user may confirm submitting without those
		// promotions; the answer comes back as limitCallBack.
		if (stringBuilder.length() > 0) {
			if (iserror) {
				this.getView().showErrorNotification(stringBuilder.toString());
			} else {
				ConfirmCallBackListener callBack = new ConfirmCallBackListener("limitCallBack", this);
				this.getView().showConfirm(
						String.format(
								ResManager.loadKDString(
										"以下商品数量已超过限定数量，无法享受促销政策，请问确认提交？%s", "PurOrderMobPlugin_37", "drp-dpa-formplugin"),
								stringBuilder),
						MessageBoxOptions.OKCancel, callBack);
			}

		} else {
			// 检查通过，执行提交
			this.getView().invokeOperation(SUBMIT);
		}
	}

	/**
	 * 按促销调整后，再次进行限定数量超额判定
	 */
	private void orderLimitAgainCheck() {
		// Unlike the first check, failures here only show an error and no confirmation is offered;
		// an unsuccessful result with no failed entries shows nothing and does not submit.
		DynamicObject data = this.getModel().getDataEntity(true);
		PromotionOrder promotionorder = new SaleOrderAlgorithm(data, null, null).buildPromotionOrderWithPresent();

		LimitResult limitResult = PromotionServiceHelper.validateLimitRule(promotionorder, false);
		StringBuilder stringBuilder = new StringBuilder();
		if (!limitResult.isSuccessExecuteLimit()) {
			Map<Object, LimitResultEntry> limitResultEntries = limitResult.getLimitResultEntries();
			for (LimitResultEntry limitResultEntry : limitResultEntries.values()) {
				if (limitResultEntry.getExecuteResult() == false) {
					stringBuilder.append(String.format(ResManager.loadKDString("%s，可用余量为%s。", "PurOrderEditPlugin_67",
							"drp-dpa-formplugin"), limitResultEntry.getItemName(),
							limitResultEntry.getLeftLimitQty().stripTrailingZeros().toPlainString()));
				}
			}
			if (stringBuilder.length() > 0) {
				this.getView().showErrorNotification(stringBuilder.toString());
			}
		} else {

			// 检查通过，执行提交
			this.getView().invokeOperation(SUBMIT);
		}
	}

	/**
	 * 保存、提交、审核前验证单据状态
	 * 
	 */
	private boolean checkStatus(String operatekey) {
		Object saleorderid = getId();
		// A new bill with id 0, or one not yet stored in bbc_saleorder, always passes; otherwise
		// the stored status decides.
		if (saleorderid.equals(0L) || !QueryServiceHelper.exists("bbc_saleorder", saleorderid)) {
			return true;
		}
		DynamicObject saleorder = BusinessDataServiceHelper.loadSingle(saleorderid, "bbc_saleorder",
				"id,orderstatus");
		String orderstatus = saleorder.getString("orderstatus");

		// Save needs status A or F, submit needs A and audit needs B; any other key passes.
		switch (operatekey) {
		case SAVE:
			if (!("A".equals(orderstatus) || "F".equals(orderstatus))) {
				this.getView().showErrorNotification("只有暂存、变更中状态单据可以保存。");
				return false;
			}
			break;
		case SUBMIT:
			if (!"A".equals(orderstatus)) {
				this.getView().showErrorNotification("只有暂存的单据才允许提交。");
				return false;
			}
			break;
		case AUDIT:
			if (!"B".equals(orderstatus)) {
				this.getView().showErrorNotification("单据状态必须为已提交才能审核。");
				return false;
			}
			break;
		}
		return true;
	}

	/**
	 * 订单保存、提交前校验库存可用数量
	 * 
	 * @param operatekey 操作标识
	 */
	private void orderInventoryCheck(String operatekey) {
		Map<String, Map<String, Object>> keyMap = new HashMap<>();
		DynamicObject data = this.getModel().getDataEntity(true);
		StringBuilder errorInfos = new StringBuilder();
		DynamicObject currentOwner = data.getDynamicObject("owner");
		Object ownerId = currentOwner.get("id");
		// isAllowOver returns a code: "0" skips the stock check, "2" turns a shortage into a yes
		// or no confirmation, and any other value makes it an error.
		String isallow = CustomerParamsUtil.isAllowOver(ownerId);// 是否允许供货商超客户库存下单
		if (!isallow.equals("0")) {
			DynamicObjectCollection itemEntryCollection = data
					.getDynamicObjectCollection("itementry");// 分录信息
			// Stock records for all rows are loaded in one batch and narrowed per row in memory.
			List<DynamicObject> myStoreDyns = ItemStoreUtil.queryItemStoreBatch(ownerId, itemEntryCollection);

			StringBuilder sb = new StringBuilder();
			for (DynamicObject itemEntry : itemEntryCollection) {
				String entrytype = itemEntry.getString("entrytype");
				if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {// 过滤掉套餐
					continue;
				}
				sb = new StringBuilder();
				String seq = itemEntry.getString("seq");// 分录序号
				// Each row filters its own copy, so the full list stays intact for the next row.
				List<DynamicObject> tempMyStoreDyns = new ArrayList<>(myStoreDyns);
				// Each filter keeps the stock records that match the entry's value and adds the
				// entry's id to the key.
				tempMyStoreDyns = findMyStoreDynsAndAppendSb(sb, itemEntry, "item", "item", tempMyStoreDyns);// 商品筛选和拼接
				tempMyStoreDyns = findMyStoreDynsAndAppendSb(sb, itemEntry, "unit", "measureunit", tempMyStoreDyns);// 单位筛选和拼接
				tempMyStoreDyns = findMyStoreDynsAndAppendSb(sb, itemEntry, "assistattr", "assistattr", // 辅助属性筛选和拼接
						tempMyStoreDyns);
				tempMyStoreDyns = findMyStoreDynsAndAppendSb(sb, itemEntry, "entrywarehouse", "warehouse", // 仓库筛选和拼接
						tempMyStoreDyns);
				BigDecimal alterqty = itemEntry.getBigDecimal("alterqty");

				// The key joins item, unit, attribute and warehouse ids, grouping rows that draw
				// on the same stock; its map holds, by row seq in insertion order, the stock left
				// after each row.
				if (!keyMap.containsKey(sb.toString())) {
					// Available stock is on-hand qty minus qty already ordered, over the stock
					// records that match the line; none gives 0.
					BigDecimal qty = BigDecimal.ZERO;
					for (DynamicObject storeObject : tempMyStoreDyns) {
						qty = qty.add(storeObject.getBigDecimal("qty")).subtract(storeObject.getBigDecimal("orderqty"));// 数量减被订货量
					}
					Map<String, Object> map = new LinkedHashMap<>();// 顺序map
					// Example: stock 10 with a first row ordering 6 stores 4 for that seq and
					// records no error.
					map.put(seq, qty.subtract(alterqty));
					keyMap.put(sb.toString(), map);
					if (qty.compareTo(alterqty) < 0) {
						errorInfos.append(seq);
						errorInfos.append('、');
					}
				} else {
					// A later row with the same key starts from the remainder left by the previous
					// row. Example: remainder 4, order 6 stores -2; since 4 is not negative, every
					// seq under this key is listed, otherwise only this row.
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) keyMap.get(sb.toString());
					Map.Entry<String, Object> entry = getTail(map);
					BigDecimal qty = (BigDecimal) entry.getValue();
					map.put(seq, qty.subtract(alterqty));
					if (qty.compareTo(alterqty) < 0) {
						if (qty.signum() >= 0) {// 同一条商品的库存最小值
							for (String seqKey : map.keySet()) {// 一个大于0,后面全部报错
								errorInfos.append(seqKey);
								errorInfos.append('、');
							}
						} else {
							errorInfos.append(seq);
							errorInfos.append('、');
						}
					}
				}

			} // end for itemEntry
		} // end if isallow
		// Row seqs are joined with 、 and the trailing separator cut off, for example "3、5", before
		// the localized prefix and suffix are added.
		if (errorInfos.length() > 0) {// 如果有一条不满足库存的商品,就弹出提示
			if (isallow.equals("2")) {// 允许超客户库存下单，弹出确认框
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitCallBack", this);
				if (operatekey.equals(OP_CHECKSAVE)) {
					confirmCallBacks = new ConfirmCallBackListener("saveCallBack", this);
				}
				this.getView()
						.showConfirm(
								ResManager.loadKDString("行", "PurOrderMobPlugin_38", "drp-dpa-formplugin")
										+ errorInfos.toString().substring(0, errorInfos.toString().length() - 1)
										+ ResManager.loadKDString("：下单数量超出库存可用数量，是否继续？",
												"PurOrderMobPlugin_39", "drp-dpa-formplugin"),
								MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks);
			} else {// 不允许超库存下单
				this.getView()
						.showErrorNotification(
								ResManager.loadKDString("行", "PurOrderMobPlugin_38", "drp-dpa-formplugin")
										+ errorInfos.toString().substring(0, errorInfos.toString().length() - 1)
										+ ResManager.loadKDString("：下单数量超出库存可用数量！",
												"PurOrderMobPlugin_40", "drp-dpa-formplugin"));
			}

		} else {// 库存满足时继续
			// With enough stock, checksave goes straight to save, while checksubmit goes on to the
			// limit check, which submits if that also passes.
			if (operatekey.equals(OP_CHECKSAVE)) {
				this.getView().invokeOperation(SAVE);
			} else {
				orderLimitCheck();
			}

		}

	}

	/**
	 * If the row has no value for the property, neither the key nor the list changes, so stock
	 * records match regardless of that property; otherwise ids are compared as longs against the
	 * record's "_id" field.
	 */
	private List<DynamicObject> findMyStoreDynsAndAppendSb(StringBuilder sb, DynamicObject itemEntry,
			String propertyInItemEntry, String propertyInMyStore, List<DynamicObject> tempMyStoreDyns) {
		DynamicObject dynInItemEntry = itemEntry.getDynamicObject(propertyInItemEntry);
		if (dynInItemEntry != null) {
			sb.append(dynInItemEntry.get("id"));
			tempMyStoreDyns = tempMyStoreDyns.stream()
					.filter(i -> dynInItemEntry.getLong("id") == i.getLong(propertyInMyStore + "_id"))
					.collect(Collectors.toList());
		}
		return tempMyStoreDyns;
	}

	/**
	 * Walks the insertion-ordered map to its last entry, the remainder left by the most recently
	 * added row; an empty map gives null.
	 */
	public <K, V> Map.Entry<K, V> getTail(LinkedHashMap<K, V> map) {
		Iterator<Map.Entry<K, V>> iterator = map.entrySet().iterator();
		Map.Entry<K, V> tail = null;
		while (iterator.hasNext()) {
			tail = iterator.next();
		}
		return tail;
	}

	/**
	 * 检查手机号
	 */
	private boolean checkTel() {
		// An empty phone passes; otherwise the trimmed value is written back before validation, so
		// the stored phone has no surrounding spaces.
		String tel = this.getModel().getDataEntity().getString("customerphone");
		tel = tel.trim();
		if (StringUtils.isEmpty(tel)) {
			return true;
		}

		this.setValue("customerphone", tel);
		CheckResult check = ValidateUtils.validPhoneNum(PhoneType.ALL, tel);
		if (!check.isSuccess()) {
			this.getView().showMessage(check.getMsg());
			return false;
		}
		return true;
	}

	/**
	 * 订单数量验证失败执行的动作
	 */
	protected void doWhenOrderQuantityFailed(BeforeDoOperationEventArgs e, String errorMsg) {
		// When isOrderQuantityStrongControl returns false, the operation goes on with no message.
		if (this.isOrderQuantityStrongControl()) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("操作失败:", "PurOrderMobPlugin_7", "drp-dpa-formplugin") + errorMsg);
			e.setCancel(true);
		}
	}

	/**
	 * 检查所有行的订货数量，返回提示信息
	 */
	protected String checkOrderQuantity() {
		// 不启用订货批量，直接返回即可
		if (!this.isUseOrderQuantity()) {
			return "";
		}

		int count = this.getModel().getEntryRowCount("itementry");
		StringBuilder errorMsg = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Each row message has the form text&qty; under strong control the suggested qty goes
			// to both alterqty and qty, and the texts are joined one per line.
			String rowMsg = this.getOrderQuantityMsg(i);
			if (!StringUtils.isEmpty(rowMsg)) {
				BigDecimal entryqty = new BigDecimal(rowMsg.split(SPLITKEY)[1]);
				rowMsg = rowMsg.split(SPLITKEY)[0];
				if (isOrderQuantityStrongControl()) {
					this.setValue("alterqty", entryqty, i);
					this.setValue("qty", entryqty, i);
				}
				errorMsg.append(rowMsg);
				errorMsg.append('\n');
			}
		}
		return errorMsg.toString();
	}

	/**
	 * 当前业务类型是否启用订货批量控制
	 * 
	 * @return 是否启用
	 */
	protected boolean isUseOrderQuantity() {
		// This header version throws when biztype is empty, while the row version resets the row
		// quantity and shows an error instead.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType == null) {
			throw new KDBizException(ResManager.loadKDString("业务类型 不能为空", "PurOrderMobPlugin_8", "drp-dpa-formplugin"));
		}
		return bizType.getBoolean("isuseorderquantity");
	}

	/**
	 * 同步分录仓库
	 */
	private void syncEntryWareHouse() {
		// Every row's warehouse is overwritten with the header warehouse, null included.
		Object id = getWareHouseF7PKValue();
		int count = this.getModel().getEntryRowCount("itementry");
		for (int i = 0; i < count; i++) {
			setRowValue("entrywarehouse", id, i);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Customer, warehouse and direct customer come from the opening parameters first, since
		// the cart path below reads them for its defaults.
		this.addExecutrionListListener();
		Object customerid = this.getParameter("customerid");
		// 设置传入的客户
		setCustomerF7Value(customerid);

		Object warehouse = this.getParameter("warehouseid");
		setF7Value("warehouse", warehouse);
		this.getPageCache().put("hasInitCustomer", "yes");
		// 初始化直接客户
		setF7Value("directcustomer", customerid);

		List<Object> cartList = null;
		// Only a brand-new bill reads cartList and ownerid; the owner is set before
		// fromShoppingCart because its defaults and prices depend on it.
		if (isNewCreate()) {
			cartList = (List<Object>) this.getParameter("cartList");
			setOwnerF7Value(this.getParameter("ownerid"));
			fromShoppingCart(cartList);
		}
		// Field locking by status, the bill number, bill-type parameters and the customer phone
		// run for every new bill, from the cart or not.
		SaleOrderStatus status = SaleOrderUtil.getOrderStatus(getModel().getDataEntity());

		initFieldView(status);
		initNumber();
		setBillParameters();
		initCustomerPhone();
	}

	/**
	 * 初始化客户电话
	 */
	protected void initCustomerPhone() {
		DynamicObject customer = this.getCustomerF7Value();
		if (customer == null) {
			this.setValue("customerphone", "");
			return;
		}

		String phone = customer.getString("phone");
		if (StringUtils.isNotEmpty(phone)) {
			phone = phone.trim();
		}
		this.setValue("customerphone", phone);

	}

	/**
	 * 初始化默认业务类型
	 */
	protected void initBizType() {
		// Takes the first enabled and audited business type ordered by isdefault descending, so a
		// default type comes first when one exists.
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and("status", "=", "C");
		DynamicObjectCollection bizTypes = QueryServiceHelper.query("mdr_biztype", "id", filter.toArray(), "isdefault desc");
		if (bizTypes != null && bizTypes.size() > 0) {
			this.setValue("biztype", bizTypes.get(0).get("id"));
		}
	}

	/**
	 * 根据单据类型参数设置业务类型等字段
	 */
	protected void setBillParameters() {
		String formid = this.getView().getFormShowParameter().getFormId();
		String billTypeParamName = "";
		String newFormId = "";
		// Only the two mobile form ids map to a bill form and parameter entity; any other form id
		// leaves newFormId empty and nothing is changed.
		switch (formid) {
		case "dpa_purorder_mob":
			billTypeParamName = "dpa_purorder_btparam";
			newFormId = "dpa_purorder";
			break;
		case "bbc_saleorder_mob":
			billTypeParamName = "bbc_saleorder_btparam";
			newFormId = "bbc_saleorder";
			break;
		default:
			break;
		}

		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");
		if (null != billType && StringUtils.isNotEmpty(newFormId)) {
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(newFormId, billTypeParamName,
					(Long) billType.getPkValue());
			if (billTypeParam != null) {
				DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
				if (businesstype != null) {
					this.getModel().setValue("businesstype", businesstype.getPkValue());
				}

				// The fallback business type is the record with id DEFAULTEASBUSINESSTYPEID if it
				// exists; otherwise 0 is written when the parameter names none.
				long defaultEASBusinessId = 0;
				DynamicObject mdrBiztype = BusinessDataServiceHelper.loadSingle("mdr_biztype",
						"id,number,name", new QFilter[] { new QFilter("id", "=", DEFAULTEASBUSINESSTYPEID) });
				if (null != mdrBiztype) {
					defaultEASBusinessId = mdrBiztype.getLong("id");
				}

				DynamicObject easbusinesstype = null;
				switch (formid) {
				case "dpa_purorder_mob":
					easbusinesstype = billTypeParam.getDynamicObject("easbusinesstype");
					if (easbusinesstype != null) {
						this.getModel().setValue(F_easbusinesstype, easbusinesstype.getPkValue());
					} else {
						this.getModel().setValue(F_easbusinesstype, defaultEASBusinessId);
					}
					// Only the purchase order form also copies the linked sale order bill type.
					DynamicObject bbcorderbilltype = billTypeParam.getDynamicObject("bbcorderbilltype");
					if (bbcorderbilltype != null) {
						this.getModel().setValue(F_saleorderbilltypeid, bbcorderbilltype.getPkValue());
					}

					break;
				case "bbc_saleorder_mob":
					easbusinesstype = billTypeParam.getDynamicObject("easbusinesstype");
					if (easbusinesstype != null) {
						this.getModel().setValue(F_easbusinesstype, easbusinesstype.getPkValue());
					} else {
						this.getModel().setValue(F_easbusinesstype, defaultEASBusinessId);
					}

					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * 根据购物车商品加分录
	 */
	protected void fromShoppingCart(List<Object> cartList) {
		// 默认参数
		initOrderData();
		// 购物车商品
		createItemRow(cartList);
		// The balance is set up after the cart rows and their totals are in place.
		initBalanceInfo();

	}

	/**
	 * 初始化订单数据
	 */
	private void initOrderData() {
		// Order matters: the department is derived from the saler and the dispatcher from the
		// department, so initDefaultSaler must run before both.
		initBizType();
		initDefaultArrivalDate();
		initDefaultReceipt();
		initDefaultConsignee();
		initRegion();
		initDefaultSaler();
		initDefaultDepartment();
		initDefaultDispatcher();
		initDefaultWareHouse();
		initRebate();
	}

	/**
	 * 初始化要求/确认交期
	 */
	private void initDefaultArrivalDate() {
		// Both dates are DateUtil.getNextDate(now, leadtime), with leadtime read from the
		// authorisation record of owner and customer.
		int leadDays = queryLeadTime();
		Date arrivalDate = DateUtil.getNextDate(new Date(), leadDays);
		setDateFieldValue("arrivaldate", arrivalDate);
		setDateFieldValue("confirmarrivaldate", arrivalDate);
	}

	/**
	 * 查询交货周期
	 */
	private int queryLeadTime() {
		DynamicObject info = CustomerUtil.getAuthBizInfo(getOwnerF7PKValue(), getCustomerF7PKValue());
		return info.getInt("leadtime");
	}

	/**
	 * 初始化默认开票信息
	 */
	private void initDefaultReceipt() {
		List<Object> ids = ReceiptUtil.queryReceiptPK(getCustomerF7PKValue());
		if (!ids.isEmpty()) {
			setReceiptF7Value(ids.get(0));
		}
	}

	/**
	 * 初始化默认收货地址
	 */
	private void initDefaultConsignee() {
		List<Object> ids = ConsigneeAddressUtil.queryConsigneeAddressPK(getCustomerF7PKValue());
		if (!ids.isEmpty()) {
			// Change handling is off only while the address is written; setConsigneeInfo then
			// copies its contact fields to the header directly.
			triggerChangeEvent = false;
			setConsigneeAddressF7Value(ids.get(0));
			triggerChangeEvent = true;
			setConsigneeInfo();
		}
	}

	/**
	 * 初始化默认业务员
	 */
	protected void initDefaultSaler() {
		// The saler is cleared first, so with no saler linked to this customer and owner the field
		// stays empty.
		setSalerF7Value(null);
		List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(this.getCustomerF7PKValue(),
				this.getOwnerF7PKValue());
		if (!salers.isEmpty()) {
			setSalerF7Value(salers.get(0));
		}
	}

	/**
	 * 初始化默认业务员的默认业务部门
	 */
	protected void initDefaultDepartment() {
		Object salerid = this.getF7PKValue("saler");
		if (salerid != null) {
			this.setValue("department", UserUtil.getDefaultAdminOrgID(salerid));
		}

	}

	protected void initDefaultDispatcher() {
		Object departmentid = this.getF7PKValue("department");
		if (departmentid != null) {
			this.setValue("dispatcher", UserUtil.getDefaultDispatcherId(departmentid));
		}
	}

	/**
	 * 初始化所在大区
	 */
	protected void initRegion() {
		Object regionId = CustomerUtil.queryCustomerRegion(getOwnerF7PKValue(), getCustomerF7PKValue());
		if (regionId != null) {
			setRegionF7Value(regionId);
		}
	}

	/**
	 * 设置本次要货渠道默认值
	 */
	protected void initDefaultOwner() {
		List<Object> ids = CustomerUtil.getAuthOwnerIDs(getCustomerF7PKValue());
		setOwnerF7Value(ids.get(0));
	}

	/**
	 * 初始化默认仓库
	 */
	private void initDefaultWareHouse() {
		List<Object> ids = WarehouseRuleUtil.getWarehouseList(getOwnerF7PKValue(), getCustomerF7PKValue());
		if (ids != null && !ids.isEmpty()) {
			setWareHouseF7Value(ids.get(0));
		}
	}

	/**
	 * 根据状态，设置字段的可用性
	 */
	protected void initFieldView(SaleOrderStatus status) {
		// Only the CHANGING status locks the transport price and amount; any other status leaves
		// fields as they are.
		IFormView view = this.getView();
		switch (status) {
		case CHANGING:
			view.setEnable(false, "transportprice", "transportamount");
			break;
		default:
		}
	}

	/**
	 * Rebate starts off with its amount field locked; accountTypeSelectCloseCallBack turns it on
	 * once an account with a non-zero amount is chosen.
	 */
	protected void initRebate() {
		triggerChangeEvent = false;
		this.setValue("canuserebate", Boolean.FALSE);
		this.setUnEnable("usedrebate");
		triggerChangeEvent = true;
	}

	/**
	 * 绑定数据之前调用
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initExecutionList();
	}

	/**
	 * 绑定数据后调用
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Refreshes derived display values each time data binds: balance area, header contacts,
		// record counts, discount and promotion totals, row labels, button and card visibility,
		// then the sales org and row stock info.
		setBalanceInfo();
		setConsigneeInfo();
		setCountInfo();
		setAmountLable(true);
		setItemListColumn();
		this.hiddenAddItemButton();
		this.hiddenFlex();
		setSaleOrg();

	}

	/**
	 * 根据供货渠道设置销售组织
	 */
	protected final void setSaleOrg() {
		// The owner's bizgroup becomes the sales org, and the settlement company, exchange rate
		// and row stock orgs follow from it; with no owner or no bizgroup nothing changes.
		DynamicObject ownerF7Value = getOwnerF7Value();
		if (null != ownerF7Value) {
			DynamicObject bizgroup = ownerF7Value.getDynamicObject("bizgroup");
			if (null != bizgroup) {
				this.setValue("saleorgid", bizgroup);// 销售组织
				this.setSettleOrg((DynamicObject) this.getModel().getValue("saleorgid"));
				this.setEntryStockInfo();
			}
		}

	}

	/**
	 * 设置结算组织
	 * 
	 * @param saleOrg 销售组织
	 */
	protected final void setSettleOrg(DynamicObject saleOrg) {
		if (null == saleOrg) {
			this.setValue("settleorgid", null);
		} else {
			// The settlement org is the company found for the sales org by
			// OrgUnitServiceHelper.getCompanyByOrg; an empty result clears it.
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(saleOrg.getLong("id"), false, true);
			if (!CollectionUtils.isEmpty(company)) {
				this.setValue("settleorgid", company.get("id"));
			} else {
				this.setValue("settleorgid", null);
			}
		}
		this.setExRateTable();
	}

	/**
	 * 设置汇率表、本位币和汇率
	 */
	private void setExRateTable() {
		// Without a settlement org the rate resets to 1 and the table and local currency clear.
		// Otherwise the org's first accounting system supplies the rate table and base currency,
		// stopping at the first missing table, currency, order date or base currency.
		Object settleOrg = this.getValue("settleorgid");
		if (null == settleOrg) {
			this.setValue("exratetableid", null);
			this.setValue("exchangerate", 1, false);
			this.setValue("localcurrency", null, false);
		} else {
			if (settleOrg instanceof DynamicObject) {
				DynamicObject[] accountingsys = BusinessDataServiceHelper.load("bd_accountingsys_base",
						"id,exratetable,basecurrrency",
						new QFilter[] { new QFilter("baseacctorg", "=", ((DynamicObject) settleOrg).getPkValue()) });
				if (accountingsys.length > 0) {
					Object exratetable = accountingsys[0].get("exratetable");
					if (null == exratetable) {
						return;
					}
					this.setValue("exratetableid", exratetable);

					Object currency = this.getValue("currency");
					if (null == currency) {
						return;
					}
					Long srcCurId = (Long) ((DynamicObject) currency).getPkValue();
					Object orderDate = this.getValue("orderdate");
					if (null == orderDate) {
						return;
					}

					Object basecurrrency = accountingsys[0].get("basecurrrency");
					if (null == basecurrrency) {
						return;
					}

					this.setValue("localcurrency", basecurrrency, false);// 本位币
					this.setExchangeRate(srcCurId, (Long) ((DynamicObject) basecurrrency).getPkValue(),
							(Long) ((DynamicObject) exratetable).getPkValue(), (Date) orderDate);
				}
			}
		}
	}

	private void setExchangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
		BigDecimal exchangeRate = this.calcExchangeRate(srcCurId, targetCurId, exRateTableId, date);
		this.setValue("exchangerate", exchangeRate);
	}

	/**
	 * Equal currencies give 1; a missing, zero or negative rate from the table also falls back to
	 * 1.
	 */
	private BigDecimal calcExchangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
		BigDecimal exchangeRate = BigDecimal.ZERO;
		if (srcCurId.equals(targetCurId)) {
			exchangeRate = BigDecimal.ONE;
		} else {
			exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
			if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
				exchangeRate = BigDecimal.ONE;
			}
		}
		return exchangeRate;
	}

	/**
	 * Writes directly into the row objects. A row's stock org is filled only when empty, while the
	 * four customer roles are always overwritten: owner sends and receives, customer receives
	 * goods and pays.
	 */
	private void setEntryStockInfo() {
		Object saleorg = this.getModel().getValue("saleorgid");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
		for (DynamicObject row : entryEntity) {
			Object stockOrg = row.get(F_stockorgid);
			if (null == stockOrg) {
				row.set(F_stockorgid, saleorg);
			}
			row.set("sendcustomer", this.getModel().getValue("owner"));
			row.set("receivercustomer", this.getModel().getValue("owner"));
			row.set("consigneecutomer", this.getModel().getValue("customer"));
			row.set("paycustomer", this.getModel().getValue("customer"));

		}

	}

	/**
	 * 初始化执行结果
	 */
	private void initExecutionList() {
		// 使用促销平台
		if (!SysParamsUtil.isUsePromotion()) {
			this.setDisVisible("promotionflex");
			return;
		}
		// A new bill has no stored promotion result, so only a saved order loads its cache key and
		// attaches the list provider here.
		if (this.isAddNew()) {
			return;
		}
		loadPromotionCache();
		addExecutrionListListener();
	}

	/**
	 * 根据当前页签显示或隐藏增加商品按钮
	 */
	private void hiddenAddItemButton() {
		Tab tab = (Tab) this.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		if (PAGE_ENTRYINFO.equals(currentTab)) {
			this.setVisible(ADDITEM);
		} else {
			this.setDisVisible(ADDITEM);
		}
	}

	/**
	 * 设置商品列表的单位、币别等显示列
	 */
	protected void setItemListColumn() {
		// New bills are skipped; their rows get these labels when created in createItemRow or
		// addItem.
		if (isNewCreate())
			return;
		IDataModel model = getModel();
		DynamicObjectCollection itementry = (DynamicObjectCollection) model.getValue("itementry");
		int i = 0;
		for (DynamicObject entry : itementry) {
			model.setValue("assistunitname", entry.get("assistunit.name"), i);
			model.setValue("currencyname", this.getTransferCurrencyName(), i);
			model.setValue("unitnamemob", entry.get("unit.name"), i);
			model.setValue("itemimg", entry.get("item.thumbnail"), i);
			++i;
		}
	}

	/**
	 * 设置数量信息
	 */
	protected void setCountInfo() {
		this.setPayrecordCount();
		Object orderStatus = getModel().getValue("orderstatus");
		if (null != orderStatus) {
			String code = String.valueOf(orderStatus);
			// Delivery records are counted only when the status code sorts after C ignoring case,
			// so D or G count while A, B and C do not.
			if ("C".compareToIgnoreCase(code) < 0) {
				this.setDeliverycordCount();
			}
		}

		setEvaluateCount();
	}

	/**
	 * 设置发货记录数
	 */
	protected void setDeliverycordCount() {
		List<QFilter> tbFilters = new ArrayList<>();
		tbFilters.add(new QFilter("deliverydetail.mainbillid", "=", this.getId()));
		int count = ORM.create().count("MDR", "bbc_delivery_record",
				tbFilters.toArray(new QFilter[tbFilters.size()]));
		this.setValue("deliverycordcount", count);
	}

	/**
	 * 设置收款记录数
	 */
	protected void setPayrecordCount() {
		List<QFilter> tbFilters = new ArrayList<>();
		// Receipt records keep orderid as text, so the id is converted with toString before
		// matching.
		tbFilters.add(new QFilter("orderid", "=", this.getId().toString()));
		int count = ORM.create().count("MDR", "mdr_money_receiveinh",
				tbFilters.toArray(new QFilter[tbFilters.size()]));
		this.setValue("payrecordcount", count);
	}

	/**
	 * 设置折扣总金额
	 */
	protected void setAmountLable(boolean isInitModel) {
		// totalpromotionamount is the item total minus summed promotionamount, and
		// totalrebateamount is summed promotionamount minus summed rebateamount; item total 500,
		// promotion 450 and rebate 400 give 50 and 50.
		SaleOrderAlgorithm saleOrderAlgorithm = this.getAlgorithm();
		BigDecimal totalDiscountAmount = saleOrderAlgorithm.sumEntryFiled("discountamount");
		this.setValue("totaldiscountamount", totalDiscountAmount);
		BigDecimal totalItemAmount = this.getModel().getDataEntity(true).getBigDecimal("totalitemamount");
		BigDecimal totalpromotionAmount = saleOrderAlgorithm.sumEntryFiled("promotionamount");

		this.setValue("totalpromotionamount", totalItemAmount.subtract(totalpromotionAmount));
		BigDecimal totalRebateAmount = saleOrderAlgorithm.sumEntryFiled("rebateamount");
		this.setValue("totalrebateamount", totalpromotionAmount.subtract(totalRebateAmount));
	}

	/**
	 * 设置分录收货人地址信息
	 */
	private void setEntryConsigneeInfo(int index) {
		setRowValue("entryconsignee", getTextFieldValue("consignee"), index);
		setRowValue("entryconsigneephone", getTextFieldValue("consigneephone"), index);
		setRowValue("entryaddress", getTextFieldValue("address"), index);

	}

	/**
	 * 复制数据后调用
	 */
	@Override
	public void afterCopyData(EventObject e) {
		// Order matters: header defaults and row clean-up first, then a promotion cache key is
		// ensured before matching, then all fields are recalculated, the balance shown, labels
		// filled and a new bill number taken.
		this.addExecutrionListListener();
		initHeadFromCopy();
		initEntryFromCopy();
		// 设置促销缓存的值
		this.initPromotionCacheKey();
		// 复制后重新匹配促销
		this.matchPromotion();
		getAlgorithm().reCalFields();

		initBalanceInfo();

		initItemListLabel();
		initNumber();
	}

	/**
	 * 初始化单据编号
	 */
	protected void initNumber() {
		// createtime and orderdate are set on the entity before the code rule is resolved and the
		// number generated; billno is written and enabled only when a non-empty number comes back.
		DynamicObject order = getModel().getDataEntity();
		order.set("createtime", new Date());
		order.set("orderdate", new Date());
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(order.getDataEntityType().getName(), order, null);
		if (codeRuleInfo != null) {
			String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, order);
			if (!StringUtils.isEmpty(number)) {
				getModel().setValue("billno", number);
				setEnable("billno");
			}
		}
	}

	protected void initEntryFromCopy() {
		DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
		if (itemEntry == null || itemEntry.size() == 0) {
			return;
		}

		List<Long> usableItemIds = getEntryUsableItems(itemEntry);

		// 取默认税率
		BigDecimal taxRate = getDefaultTaxRate();
		boolean isExistDisableItem = false;
		for (int i = 0; i < itemEntry.size(); i++) {
			// Gift rows and rows whose item is no longer enabled and audited are deleted; i steps
			// back after each delete so the row that moves into place is checked too.
			if (!isPresent(i) && !isItemDisable(i, usableItemIds)) {
				// 分录没有id时生成新id
				setId4RowIfNoId(i);
				// Kept rows get the current default tax rate and isevaluate 0 before their
				// original amount is recalculated.
				this.setValue("taxrate", taxRate, i, false);
				this.setValue("isevaluate", "0", i);
				// 金额相关计算
				getAlgorithm().calPrimAmount(i);
			} else {
				if (isItemDisable(i, usableItemIds))
					isExistDisableItem = true;
				getModel().deleteEntryRow("itementry", i);
				i--;
			}
		}
		if (isExistDisableItem)
			this.getView().showTipNotification("存在部分商品被禁用或反审核，未复制成功。");
	}

	/**
	 * An item is usable only if mdr_item_info has it with enable 1 and status C; items missing
	 * from that table count as disabled.
	 */
	private List<Long> getEntryUsableItems(DynamicObjectCollection itemEntry) {
		List<Long> itemids = itemEntry.stream()
				.map(i -> i.getDynamicObject("item").getLong("id")).collect(Collectors.toList());
		QFilter qf = new QFilter("id", "in", itemids.toArray(new Long[itemids.size()]));
		DynamicObjectCollection itemInfos = QueryServiceHelper.query("mdr_item_info", "id,enable,status",
				qf.toArray());
		// 可用的商品必须是即启用又审核的
		return itemInfos.stream()
				.filter(i -> "1".equals(i.getString("enable")) && "C".equals(i.getString("status")))
				.map(i -> i.getLong("id")).collect(Collectors.toList());

	}

	/**
	 * 取默认税率
	 * 
	 * @return 默认税率
	 */
	protected BigDecimal getDefaultTaxRate() {
		return getAlgorithm().getDefaultTaxRate();
	}

	/**
	 * 分录没有id时，按单据体类型生成新id
	 * 
	 * @param index 分录行号
	 */
	protected void setId4RowIfNoId(int index) {
		// A throwaway entity of the same type supplies the entry table alias for DB.genLongId; a
		// row with a non-zero id keeps it.
		Object entryId = getEntryId(index);
		if (entryId == null || ((long) entryId == 0L)) {
			DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModel().getDataEntityType().getName())
					.getDynamicObjectCollection("itementry").addNew();
			long genLongId = DB.genLongId(((EntryType) newEntry.getDataEntityType()).getAlias());
			DynamicObject row = getModel().getEntryRowEntity("itementry", index);
			row.set("id", genLongId);
		}
	}

	private Object getEntryId(int index) {
		DynamicObject row = getModel().getEntryRowEntity("itementry", index);
		return row.getPkValue();
	}

	protected void matchPromotion() {
		// 使用促销平台，才进行匹配
		if (!SysParamsUtil.isUsePromotion()) {
			return;
		}
		// 未选择供货渠道或客户时不进行匹配
		if (this.getOwnerF7PKValue() == null || this.getCustomerF7PKValue() == null) {
			return;
		}
		// Matching stores results under the cache key; refreshViewByPromotion then rebuilds the
		// execution list from them.
		PromotionServiceHelper.match(getPromotionCacheKey(), getAlgorithm().buildPromotionOrder());
		refreshViewByPromotion();
	}

	/**
	 * Called for its side effect: getPromotionCacheKey stores a key in the field and the page
	 * cache when none exists.
	 */
	protected void initPromotionCacheKey() {
		if (!SysParamsUtil.isUsePromotion()) {
			return;
		}
		getPromotionCacheKey();
	}

	protected void initHeadFromCopy() {
		// 填各种创建时间相关值
		initCreatorAndTime();
		// Status fields get their starting codes so the copy begins as a draft, and the change and
		// sync fields in fieldsClearedOnCopy are cleared.
		this.setValue("orderdate", new Date());
		// 要求日期，确认日期等。
		initDefaultArrivalDate();
		// 单据状态等固定值赋值
		this.setValue("confirmstatus", "A");
		this.setValue("isdelete", Boolean.FALSE);
		this.setValue("amountstatus", "A");// 暂存状态
		this.setValue("paystatus", "A");// 暂存状态
		this.setValue("evaluatestatus", "A");// 暂存状态
		this.setValue("sync", "D");// 同步状态等初始化
		resetHeadValueFromCopy();
	}

	/**
	 * 重置一些变更相关值
	 */
	private void resetHeadValueFromCopy() {
		// Each listed header field is set to null through this plugin's setValue.
		for (int j = 0; j < fieldsClearedOnCopy.length; j++) {
			this.setValue(fieldsClearedOnCopy[j], null);
		}
	}

	/**
	 * Runs only when the itementry card control exists; rows without a unit keep their mobile unit
	 * label.
	 */
	protected void initItemListLabel() {
		CardEntry card = (CardEntry) this.getView().getControl("itementry");
		if (card == null) {
			return;
		}
		DynamicObjectCollection objs = this.getModel().getEntryEntity("itementry");
		if (objs != null) {
			for (int i = 0; i < objs.size(); i++) {
				this.setValue("currencyname", this.getTransferCurrencyName(), i);
				Object unit = this.getValue("unit", i);
				if (unit != null)
					this.setValue("unitnamemob", ((DynamicObject) unit).get("name"), i);
			}

		}
	}

	/**
	 * 购物车拿商品放至单据体
	 */
	protected void createItemRow(List<Object> cartList) {
		IDataModel model = this.getModel();
		// Cart lines are loaded by the ids in cartList; if none are found no rows are created.
		QFilter filter = new QFilter("id", "in", cartList);
		DynamicObject[] cartItemCollection = BusinessDataServiceHelper.load(
				"mdr_shopping_cart",
				"id,item.id,item.thumbnail,unit.id,unit.name,item.material,price,qty,"
						+ "assistqty,assistunit.id,assistunit.name,assistunit.precision," + "assistattr.id",
				filter.toArray());
		if (cartItemCollection.length <= 0) {
			return;
		}

		// All rows are created at once, so row i below matches the i-th loaded cart line.
		model.batchCreateNewEntryRow("itementry", cartItemCollection.length);

		this.getView().sendFormAction(this.getView());

		int i = 0;
		BigDecimal defaultTaxRate = getDefaultTaxRate();

		for (DynamicObject cartItem : cartItemCollection) {
			// Change handling is off while each row is filled by writing to the row object, and
			// turned back on before initItemInfo runs.
			triggerChangeEvent = false;

			Object itemId = cartItem.get("item.id");
			Object unitId = cartItem.get("unit.id");
			Object assistattrId = cartItem.get("assistattr.id");

			DynamicObject entryRow = model.getEntryRowEntity("itementry", i);

			entryRow.set("material", cartItem.getDynamicObject("item.material"));

			entryRow.set("item", cartItem.getDynamicObject("item"));
			entryRow.set("unit", cartItem.getDynamicObject("unit"));
			entryRow.set("assistattr", cartItem.getDynamicObject("assistattr"));

			entryRow.set("itemimg", cartItem.getString("item.thumbnail"));
			entryRow.set("assistunit", cartItem.getDynamicObject("assistunit"));
			entryRow.set("assistunitname", cartItem.getString("assistunit.name"));
			entryRow.set("unitnamemob", cartItem.getString("unit.name"));

			// 先设置数量、税率
			BigDecimal qty = (BigDecimal) cartItem.get("qty");

			entryRow.set("qty", qty);
			entryRow.set("alterqty", qty);
			entryRow.set("taxrate", defaultTaxRate);

			// The cart's stored price is replaced by a fresh lookup for the row's item, unit,
			// attribute and quantity, and used as both original and tax-inclusive price.
			BigDecimal price = (BigDecimal) cartItem.get("price");
			price = getPrice(i, itemId, unitId, qty, assistattrId);
			// 这句要小心，可能会引发二次计算的问题
			entryRow.set("primprice", price);
			// 含税单价
			entryRow.set("taxprice", price);
			// 营销活动，只用作标记
			entryRow.set("ispromotional", "");

			triggerChangeEvent = true;
			initItemInfo(i);
			i++;
		}
		// 重新计算
		getAlgorithm().reCalFields();
		// 处理促销商品

		afterInitNewPresentRowData();
	}

	/**
	 * 根据返回值，在单据体中增加商品
	 */
	protected void addItemEntry(List<Map<String, Object>> itemlist) {
		// New rows go after existing ones: i starts at the current row count, and each addItem
		// creates exactly one row at that index.
		if (itemlist == null) {
			return;
		}
		int i = this.getModel().getEntryRowCount("itementry");
		for (Map<String, Object> data : itemlist) {
			addItem(data, i);
			i++;
		}
		// 重新计算
		this.getAlgorithm().reCalFields();
		// 隐藏营销活动的区域
		hiddenFlex();
	}

	/**
	 * 增加商品和初始化
	 */
	protected void addItem(Map<String, Object> data, int i) {
		IDataModel model = this.getModel();

		model.createNewEntryRow("itementry");
		// 取消修改事件监听
		triggerChangeEvent = false;
		// 先设置商品、单位等字段
		model.setValue("item", data.get("itemid"), i);
		model.setValue("unit", data.get("unitid"), i);
		model.setValue("taxrate", getDefaultTaxRate(), i);
		model.setValue("assistattr", data.get("assistattrid"), i);
		DynamicObject iteminfo = (DynamicObject) this.getValue("item", i);
		if (iteminfo != null) {
			model.setValue("itemimg", iteminfo.get("thumbnail"), i);
			model.setValue("material", iteminfo.get("material"), i);
		}

		// The picker's price is used as both original and tax-inclusive price, with no price
		// lookup.
		BigDecimal price = (BigDecimal) data.get("price");
		// 这句要小心，可能会引发二次计算的问题
		model.setValue("primprice", price, i);
		model.setValue("taxprice", price, i);

		// 辅助单位和辅助数量
		if (data.get("assistunitid") != null) {
			model.setValue("assistunit", data.get("assistunitid"), i);
			// assistqty is parsed from its string form, so any numeric type in the map is
			// accepted.
			BigDecimal assistqty = new BigDecimal(data.get("assistqty").toString());
			model.setValue("assistqty", assistqty, i);
			model.setValue("assistunitname", data.get("assistunitname"), i);
		}

		// 单位名称，移动端用于显示
		model.setValue("unitnamemob", data.get("unitname"), i);
		BigDecimal qty = BigDecimal.ZERO;

		// qty may arrive as Integer or BigDecimal; any other type, or none, leaves 0.
		Object dataQty = data.get("qty");
		if (dataQty instanceof Integer)
			qty = new BigDecimal((Integer) dataQty);
		else if (dataQty instanceof BigDecimal)
			qty = (BigDecimal) dataQty;
		model.setValue("qty", qty, i);
		model.setValue("alterqty", qty, i);

		// 恢复修改事件监听
		triggerChangeEvent = true;

		// 初始化各种隐藏字段
		initItemInfo(i);
	}

	/**
	 * 初始化一个商品行的数据
	 */
	protected void initItemInfo(int i) {
		// Order matters: row id and customer roles first, then header dates, address and
		// warehouse, then receive warehouse and units, and last the base and assist quantities,
		// which need the unit set.
		initItemEntryInfo(i);

		copyHeadInfo(i);

		initReceiveWarehouse(i);
		initRowUnits(i);
		// 重新计算基本数量与辅助数量
		reCalcuAllQty(i);
	}

	/**
	 * Items without an assist unit have the unit and both assist quantities cleared and locked;
	 * otherwise the unit is set and locked while the quantities stay editable.
	 */
	private void initRowAssistUnits(int index) {
		Object itemPK = this.getEntryF7PKValue("itementry", "item", index);
		Object assistUnit = getUnitFormHandler().getAssistUnitId(itemPK);
		if (assistUnit == null) {
			this.setRowValue("assistunit", null, index);
			this.setRowValue("assistqty", null, index);
			this.setRowValue("alterassistqty", null, index);
			this.setUnEnable(index, "assistunit", "assistqty", "alterassistqty");
		} else {
			this.setRowValue("assistunit", assistUnit, index);
			this.setUnEnable(index, "assistunit");
			this.setEnable(index, "assistqty", "alterassistqty");
		}
	}

	/**
	 * 初始化商品的相关默认数据
	 */
	private void initItemEntryInfo(int index) {
		IDataModel model = this.getModel();
		DynamicObject itemEntry = model.getEntryRowEntity("itementry", index);
		// A new id is generated on every call, even when the row already has one and keeps it.
		DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModel().getDataEntityType().getName())
				.getDynamicObjectCollection("itementry").addNew();
		Object entryId = DB.genLongId(((EntryType) newEntry.getDataEntityType()).getAlias());
		// A row without an id gets a fresh one; a gift row keeps the id its promotion result names.
		if (itemEntry.getPkValue() == null) {
			itemEntry.set("id", entryId);
		}

		itemEntry.set("currencyname", this.getTransferCurrencyName());
		itemEntry.set("custchangeprice", Boolean.FALSE);
		Object owner = getOwnerF7PKValue();
		itemEntry.set("sendcustomer", owner);
		itemEntry.set("receivercustomer", owner);
		Object customer = getCustomerF7PKValue();
		itemEntry.set("consigneecutomer", customer);
		itemEntry.set("paycustomer", customer);
		this.setValue("isevaluate", Character.valueOf('0'), index);
	}

	/**
	 * 转化币别显示名称
	 * 
	 * @return 币别名称
	 */
	private String getTransferCurrencyName() {
		// If the currency name equals the localized string PurOrderMobPlugin_9 or CNY, the
		// localized string PurOrderMobPlugin_10 is shown instead; other names show as they are.
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		String currencyName = currency.getString("name");
		if (ResManager.loadKDString("人民币", "PurOrderMobPlugin_9", "drp-dpa-formplugin").equals(currencyName)
				|| "CNY".equals(currencyName)) {
			currencyName = ResManager.loadKDString("元", "PurOrderMobPlugin_10", "drp-dpa-formplugin");
		}
		return currencyName;
	}

	/**
	 * 设置收货仓库
	 * 
	 * @param index 分录行
	 */
	private void initReceiveWarehouse(int index) {
		List<Object> list = WarehouseRuleUtil.queryWarehouse(this.getCustomerF7PKValue());
		if (!list.isEmpty()) {
			setRowValue("entryreceivewarehouse", list.get(0), index);
			this.setEnable(index, "entryreceivewarehouse");
		} else {
			this.setUnEnable(index, "entryreceivewarehouse");
		}
	}

	private void initRowUnits(int index) {
		Object itemPK = this.getEntryF7PKValue("itementry", "item", index);
		Object baseUnit = getUnitFormHandler().getSaleUnitId(itemPK);
		// 设置基本单位

		this.setF7Value("baseunit", baseUnit, index);

		Object assistUnit = getUnitFormHandler().getAssistUnitId(itemPK);
		// 设置辅助单位及其可编辑性
		if (assistUnit == null) {
			this.setUnEnable(index, "assistunit", "assistqty");
		} else {
			this.setRowValue("assistunit", assistUnit, index);
			this.setEnable(index, "assistunit", "assistqty");
		}
	}

	/**
	 * 重新计算
	 * 
	 * @param index 分录序号
	 */
	private void reCalcuAllQty(int index) {
		// The base qty is converted from the row qty in its unit, and the assist qty from the base
		// qty; 2 units of 12 give base 24, and an assist unit of 6 gives 4.
		Object itemId = this.getEntryF7PKValue("itementry", "item", index);
		DynamicObject rowInfo = getRowInfo("itementry", index);
		BigDecimal unitQty = rowInfo.getBigDecimal("qty");
		DynamicObject unit = rowInfo.getDynamicObject("unit");
		BigDecimal baseQty = getUnitFormHandler().getBaseQty(itemId, unitQty, unit.get("id"));
		this.setValue("baseqty", baseQty, index);
		this.setValue("alterbaseqty", baseQty, index);

		DynamicObject assistUnit = rowInfo.getDynamicObject("assistunit");
		if (assistUnit == null) {
			return;
		}
		BigDecimal assistQty = getUnitFormHandler().getUnitQty(itemId, assistUnit.get("id"), baseQty);
		this.setValue("assistqty", assistQty, index);
		this.setValue("alterassistqty", assistQty, index);

	}

	/**
	 * 根据索引，直接从订单头字段，直接复制值
	 * 
	 * @param index 索引
	 */
	private void copyHeadInfo(int index) {
		Date arrivalDate = getDateFieldValue("arrivaldate");
		setRowValue("entryarrivaldate", arrivalDate, index);
		setRowValue("entryconfirmarrivaldate", arrivalDate, index);

		Object address = this.getF7PKValue("consigneeaddress");
		setRowValue("entryconsigneeaddress", address, index);
		setEntryConsigneeInfo(index);

		// 仓库字段特殊处理
		Object wareHouse = this.getF7PKValue("warehouse");
		// With a header warehouse the row takes it and the row field is locked; without one, the
		// warehouse rule picks one for the row's item and the field stays editable.
		if (wareHouse != null) {
			this.setUnEnable(index, "entrywarehouse");
		} else {
			wareHouse = WarehouseRuleUtil.getWarehouse(getOwnerF7PKValue(), getCustomerF7PKValue(),
					getEntryF7PKValue("itementry", "item", index));
		}
		setRowValue("entrywarehouse", wareHouse, index);
	}

	/**
	 * 通过返回值，更新分录信息
	 * 
	 * @param data 值
	 */
	protected void updateEntryInfo(Map<String, Object> data) {
		// entryindex is read through its string form, so any numeric type returned by the picker
		// works.
		BigDecimal qty = (BigDecimal) data.get("qty");
		BigDecimal price = (BigDecimal) data.get("price");
		Object unitid = data.get("unitid");
		Object unitname = data.get("unitname");
		Object assistattrid = data.get("assistattrid");
		Integer entryindex = Integer.valueOf(data.get("entryindex").toString());

		// 取消修改事件监听
		triggerChangeEvent = false;
		if (data.get("assistqty") != null) {
			this.setValue("assistqty", data.get("assistqty"), entryindex);
		}

		// These fields are written with change handling off, then the row is recalculated once by
		// reCalFields(index, true) instead of by each field's handler.
		this.setValue("unit", unitid, entryindex);
		this.setValue("unitnamemob", unitname, entryindex);
		this.setValue("qty", qty, entryindex);
		this.setValue("taxprice", price, entryindex);
		this.setValue("assistattr", assistattrid, entryindex);
		triggerChangeEvent = true;
		// 重新计算
		getAlgorithm().reCalFields(entryindex, true);

	}

	/**
	 * 删除选中的商品行
	 */
	protected void deleteEntry() {
		// Only the first selected card row is removed; promotions are executed again after the
		// deletion and then order totals are recomputed.
		CardEntry itemEntry = (CardEntry) this.getControl("itementry");
		int index = itemEntry.getSelectRows()[0];

		// 删除分录行
		getModel().deleteEntryRow("itementry", index);

		// 重新执行营销活动
		this.executePromotion();
		// 重新计算单据总金额
		getAlgorithm().calTotalFields();

	}

	/**
	 * 商品基本信息修改
	 * 
	 * @param e 字段变化事件
	 */
	private void propertyChangedOnItem(PropertyChangedArgs e, int index) {
		// Changes on gift rows are ignored, so gift quantities and prices are not recalculated
		// from user edits.
		if (isPresent(index)) {
			return;
		}

		String key = e.getProperty().getName();
		// The old value is taken from the first entry of the change set only.
		ChangeData data = e.getChangeSet()[0];
		Object oldValue = data.getOldValue();

		switch (key) {
		case ("unit"):
			unitChanged(index, key, oldValue);
			break;
		case ("assistattr"):
			itemAssistAttrChanged(index, oldValue);
			break;
		case ("alterassistqty"):
		case ("assistqty"):
		case ("alterqty"):
		case ("qty"):
			qtysChanged(index, (BigDecimal) oldValue, key);
			break;
		case ("taxprice"):
		case ("price"):
			priceChanged(index, (BigDecimal) oldValue, key);
			break;
		default:
			// Unhandled row fields re-arm the change flag at once. The handled branches leave it
			// to the end of propertyChanged.
			triggerChangeEvent = true;
			break;
		}
	}

	/**
	 * 单位修改
	 * 
	 * @param index   行号
	 * @param key     字段
	 * @param oldUnit 原值
	 */
	protected void unitChanged(int index, String key, Object oldUnit) {
		DynamicObject rowInfo = getRowInfo("itementry", index);
		DynamicObject unit = rowInfo.getDynamicObject("unit");
		if (unit == null) {
			// 单位不允许清空，还原原值
			this.setValue(key, oldUnit, index);
			return;
		}

		// After the row is recalculated by unit, the order-quantity check may round the quantity
		// under strong control, and the balance display is refreshed.
		getAlgorithm().calByUnit(index, true);
		// 订货数量检查与提示
		this.checkOrderQuantity(index);
		// 资金额度提示
		this.initBalanceInfo();
	}

	/**
	 * An item that requires an assist attribute cannot have it emptied: the old value is restored
	 * when there was one, and a tip is shown.
	 */
	protected void itemAssistAttrChanged(int index, Object oldValue) {
		Object itemId = this.getEntryF7PKValue("itementry", "item", index);
		DynamicObject assistattr = this.getEntryF7Value("itementry", "assistattr", index);
		if (!BizValidateUtils.itemAttrNullValidate(itemId, assistattr)) {
			if (oldValue != null) {
				this.setValue("assistattr", oldValue, index);
			}
			this.getView().showTipNotification(ResManager.loadKDString("商品开启辅助属性，辅助属性不能为空！",
					"PurOrderMobPlugin_11", "drp-dpa-formplugin"));
			return;
		}
		getAlgorithm().calByAssistAttr(index, true);

		// 订货数量检查与提示
		this.checkOrderQuantity(index);
		// 资金额度提示
		this.initBalanceInfo();
	}

	/**
	 * 价格修改
	 * 
	 * @param index
	 */
	protected void priceChanged(int index, BigDecimal oldPrice, String key) {
		// Returns early when the value is numerically unchanged, for example 10 to 10.00.
		boolean hasChange = this.checkBigDecimalChange(index, oldPrice, key);
		if (!hasChange) {
			return;
		}
		BigDecimal price = (BigDecimal) this.getModel().getValue(key, index);

		// A price below the row's lowest price is reverted to the old value and a message shows
		// the lowest price.
		CheckResult result = checkLowestPrice(index, price);
		if (!result.isSuccess()) {
			setRowValue(key, oldPrice, index);
			this.getView().showMessage(result.getMsg());
			return;
		}
		// 标记用户修改过价格
		this.setValue("custchangeprice", Boolean.TRUE, index);

		// In draft status, or while changing when the system parameter allows, the original price
		// is reset and its amount recalculated before the new price is applied.
		if ((SaleOrderUtil.isThisStatus(this.getModel().getDataEntity(), SaleOrderStatus.CHANGING)
				&& SysParamsUtil.isAlterPriceResetPrice())
				|| SaleOrderUtil.isThisStatus(this.getModel().getDataEntity(), SaleOrderStatus.TEMP_SAVE)) {
			// 重置原价并重算原价金额
			SaleOrderAlgorithm saleOrderAlgorithm = this.getAlgorithm();
			saleOrderAlgorithm.resetPrimPrice(index);
			saleOrderAlgorithm.calPrimAmount(index);
		}

		switch (key) {
		case "price":
			getAlgorithm().calByPrice(index, true);
			afterInitNewPresentRowData();
			break;
		case ("taxprice"):
			getAlgorithm().calByTaxPrice(index, true);
			afterInitNewPresentRowData();
			break;
		case "entryconfirmarrivaldate":
			entryConfirmArrivalDateChange(index);
			break;
		case "entryarrivaldate":
			entryArrivalDateChange(index);
			break;
		}

		this.initBalanceInfo();
	}

	/**
	 * 校验价格不低于最低价
	 */
	private CheckResult checkLowestPrice(int index, BigDecimal price) {
		// With no lowest price any price passes; a price equal to the lowest also passes.
		BigDecimal lowestPrice = queryLowestPrice(index);
		if (lowestPrice != null && lowestPrice.compareTo(price) > 0) {
			return CheckResult.returnFalse(
					ResManager.loadKDString("价格不能低于最低价：", "PurOrderMobPlugin_12", "drp-dpa-formplugin") + lowestPrice);
		}

		return CheckResult.returnTrue();
	}

	/**
	 * 查询行商品的最低价
	 * 
	 * @param index 行号
	 * @return 最低价
	 */
	private BigDecimal queryLowestPrice(int index) {

		IPageCache pc = this.getPageCache();
		BigDecimal lowestPrice = null;
		// The lowest price is cached per row under "itementry_"+index and what it is looked up by
		// (item, unit, assist attribute, quantity); "null" marks a lookup that found no lowest price.
		Object itemId = this.getEntryF7PKValue("itementry", "item", index);
		Object unitId = this.getEntryF7PKValue("itementry", "unit", index);
		Object attrId = this.getEntryF7PKValue("itementry", "assistattr", index);
		BigDecimal qty = getRowInfo("itementry", index).getBigDecimal("qty");
		String cacheKey = "itementry_" + index + "_" + itemId + "_" + unitId + "_" + attrId + "_" + qty;
		String lowestPriceStr = pc.get(cacheKey);

		if (lowestPriceStr == null) {
			if (attrId == null) {
				attrId = 0L;
			}
			lowestPrice = loadLowestPrice(getOwnerF7PKValue(), getCustomerF7PKValue(), itemId, unitId, attrId, qty,
					SysParamsUtil.isPriceByConfirmarrivedate()
							? this.getRowInfo("itementry", index).getDate("entryconfirmarrivaldate")
							: new Date());

			// Example key: itementry_0_101_7_null_5; a later call with the same row and values
			// reads the cache instead of the price policy.
			pc.put(cacheKey, lowestPrice == null ? "null" : lowestPrice.toString());

		} else if (!lowestPriceStr.equals("null")) {
			lowestPrice = new BigDecimal(lowestPriceStr);
		}
		return lowestPrice;
	}

	/**
	 * Protected so subclasses can supply the lowest price another way; here it delegates to
	 * PricePolicyUtil.
	 */
	protected BigDecimal loadLowestPrice(Object ownerPK, Object customerPK, Object itemPK, Object unitPK,
			Object assistattrPk, BigDecimal qty, Date date) {
		return PricePolicyUtil.getLowestPrice(ownerPK, customerPK, itemPK, unitPK, assistattrPk, qty, date);

	}

	/**
	 * 数量修改事件
	 *
	 * @param index    修改行index
	 * @param oldvalue 旧值
	 * @param key      更新字段名
	 */
	protected void qtysChanged(int index, BigDecimal oldvalue, String key) {
		// Recalculates quantities and amounts from the changed field, re-initialises gift rows,
		// then runs the order-quantity check, which may round qty.
		getAlgorithm().calByQtys(index, key, true);
		afterInitNewPresentRowData();
		// 订货数量检查与提示
		this.checkOrderQuantity(index);
		// 资金额度提示
		this.initBalanceInfo();
	}

	/**
	 * 检查订货数量并提示
	 * @param index 
	 */
	protected void checkOrderQuantity(int index) {
		// 是否启用订货批量判定
		if (!this.isUseOrderQuantity(index)) {
			return;
		}
		//需要根据订货数量 修改商品行数量
		String errorMsg = this.getOrderQuantityMsg(index);
		if (!StringUtils.isEmpty(errorMsg)) {
			// Example: a message ending in "&24" gives 24, which under strong control goes to
			// alterqty and qty and is then spread by calByAlterQty.
			BigDecimal entryqty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
			errorMsg = errorMsg.split(SPLITKEY)[0];
			if (isOrderQuantityStrongControl()) {
				this.setValue("alterqty", entryqty, index);
				this.setValue("qty", entryqty, index);
				getAlgorithm().calByAlterQty(index, true);

			}
			this.getView().showTipNotification(errorMsg);
		}
	}

	/**
	 * 当前业务类型是否启用订货批量控制
	 * 
	 * @return 是否启用
	 */
	protected boolean isUseOrderQuantity(int index) {
		// With no business type the row's alterqty is reset to 0 and recalculated, an error shown,
		// and false returned.
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
		if (bizType == null) {
			this.setValue("alterqty", BigDecimal.ZERO, index);
			getAlgorithm().calByAlterQty(index, true);
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先录入业务类型！", "PurOrderMobPlugin_13", "drp-dpa-formplugin"));
			return false;
		}
		return bizType.getBoolean("isuseorderquantity");
	}

	/**
	 * 订单状态是否为G或H
	 * 
	 * @return boolean
	 */
	protected boolean checkOrderStatusIsDelivery() {
		// True only for status G or H; a null status gives false.
		Object orderStatus = this.getValue("orderstatus");
		if(orderStatus != null) {
			if( orderStatus.equals("G") || orderStatus.equals("H") ) {
				return true ;
			}else {
				return false ;
			}
		}else {
			return false ;
		}
	}

	// 生成订货批量提示信息，格式为：提示信息&建议数量
	protected String getOrderQuantityMsg(int index) {
		int rowindex = index + 1;
		String errorHead = MessageFormat.format(ResManager.loadKDString("第{0}行商品已启用订货批量，订货数量需",
				"PurOrderMobPlugin_34", "drp-dpa-formplugin"), rowindex);
		Object owner = this.getOwnerF7PKValue();
		Object customer = this.getCustomerF7PKValue();
		Object warehouse = this.getEntryF7PKValue("itementry", "entrywarehouse", index);
		Object item = this.getEntryF7PKValue("itementry", "item", index);
		Object unit = this.getEntryF7PKValue("itementry", "unit", index);
		Object assistattr = this.getEntryF7PKValue("itementry", "assistattr", index);
		// 单位提示
		DynamicObject unitDy = this.getEntryF7Value("itementry", "unit", index);
		String unitTips = "(" + unitDy.getString("name") + ")";
		IPageCache pageCache = this.getPageCache();
		Map<String, BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(owner, customer, warehouse, item,
				unit, assistattr, pageCache);

		// 如果没有启用订货批量
		if (orderQuantity == null) {
			// No rule for this row gives an empty message, meaning the row passes.
			return "";
		}

		boolean isLessThanMinQty = false;
		boolean isAccordOrderQuantity = true;

		DynamicObject rowInfo = getRowInfo("itementry", index);
		BigDecimal entryqty = rowInfo.getBigDecimal("qty");
		BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
		BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();
		StringBuffer errorMessage = new StringBuffer();
		// A quantity below minqty is first raised to it. Example: min 5, multiple 4, qty 3 is
		// raised to 5, leaving remainder 1, so the suggestion is (1+1)×4 = 8.
		if (entryqty.compareTo(minqty) < 0) {
			isLessThanMinQty = true;
			entryqty = minqty;
			errorMessage.append(ResManager.loadKDString("大于", "PurOrderMobPlugin_16", "drp-dpa-formplugin"))
					.append(minqty.toPlainString()).append(unitTips)
					.append('!');
		}

		BigDecimal[] result = entryqty.divideAndRemainder(qty);
		BigDecimal intpart = result[0];
		BigDecimal remainder = result[1];
		if (remainder.compareTo(BigDecimal.ZERO) > 0) {
			isAccordOrderQuantity = false;
			if (isLessThanMinQty) {
				errorMessage.append(ResManager.loadKDString("且", "PurOrderMobPlugin_17", "drp-dpa-formplugin"));
			}
			errorMessage.append(MessageFormat.format(
					ResManager.loadKDString("为{0}{1}的倍数！", "PurOrderMobPlugin_32", "drp-dpa-formplugin"),
					qty.toPlainString(), unitTips));

		}
		if (!StringUtils.isEmpty(errorMessage)) {
			if (!isAccordOrderQuantity) {
				// When the quantity was only below the minimum and the minimum is an exact
				// multiple, the suggestion stays the minimum itself.
				entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
				errorMessage.append(ResManager.loadKDString("当前购买数量建议为", "PurOrderMobPlugin_20",
						"drp-dpa-formplugin")).append(entryqty);
			}
			StringBuilder str = new StringBuilder();
			// The result is the row head and message, then '&', then the suggested quantity;
			// callers split on SPLITKEY to read both parts.
			str.append(errorHead).append(errorMessage).append('&').append(entryqty);
			return str.toString();
		}
		return "";

	}

	/**
	 * 当前订货批量是否强控制，默认为true,如需取消，重写即可
	 * 
	 * @return 订货批量是否强控制
	 */
	protected boolean isOrderQuantityStrongControl() {
		// Subclasses may override this to return false, which makes order-quantity messages
		// advisory: no rounding and no cancel.
		return true;
	}

	/**
	 * 分录确认交期发生改变
	 * 
	 * @param index
	 */
	protected void entryConfirmArrivalDateChange(int index) {
		Date confirmDate = getRowInfo("itementry", index).getDate("entryconfirmarrivaldate");
		if (confirmDate == null) {
			return;
		}
		Date now = DateUtil.getNowDate();
		if (confirmDate.before(now)) {
			confirmDate = now;
			this.setValue("entryconfirmarrivaldate", confirmDate, index);

			this.getView()
					.showSuccessNotification(ResManager.loadKDString("确认交货日期不早于：", "PurOrderMobPlugin_6",
							"drp-dpa-formplugin") + DateUtil.getDateFormat(now));
		}
	}

	/**
	 * 分录要求交期发生改变
	 * 
	 * @param index
	 */
	protected void entryArrivalDateChange(int index) {
		// An early required date is itself left unchanged; the row's confirmed date is set to
		// today and a notice is shown.
		Date arrivalDate = getRowInfo("itementry", index).getDate("entryarrivaldate");
		if (arrivalDate == null) {
			return;
		}
		Date now = DateUtil.getNowDate();
		if (arrivalDate.before(now)) {
			arrivalDate = now;
			this.setValue("entryconfirmarrivaldate", arrivalDate, index);
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("要求交货日期不早于：", "PurOrderMobPlugin_21",
							"drp-dpa-formplugin") + DateUtil.getDateFormat(now));
		}
	}

	/**
	 * 设置资金额度
	 */
	protected void setBalanceInfo() {
		// Runs only when viewing a saved order; new and edited orders get the balance from
		// initBalanceInfo. A zero usable balance hides the balance area.
		if (isAddNew()) {
			return;
		}
		if (isEdit()) {
			return;
		}
		BigDecimal useableBalance = getUseableBalance(getOwnerF7PKValue(), getCustomerF7PKValue());
		if (useableBalance.compareTo(BigDecimal.ZERO) == 0) {
			setDisVisible("balanceinfo");
		} else {
			this.setValue("usablebalance", useableBalance);
			this.setVisible("balanceinfo");

			boolean isUseBalance = (boolean) this.getModel().getValue("isusebalance");
			if (!isUseBalance) {
				this.setDisVisible("usablebalance", "usedbalance");
			}

		}
	}

	/**
	 * Adds the used balance cached under usedbalance to BalanceUtil's usable amount; usable 800
	 * with 200 cached gives 1000. A missing owner, customer or balance record gives 0.
	 */
	protected BigDecimal getUseableBalance(Object ownerPK, Object customerPK) {
		BigDecimal usable = ZERO;
		if (ownerPK == null || customerPK == null)
			return usable;
		DynamicObject balanceInfo = BalanceUtil.getBalanceInfo(ownerPK, customerPK, false);
		if (balanceInfo != null) {
			// 加上页面缓存中已使用的余额
			BigDecimal used = BigDecimal.ZERO;
			if (this.getPageCache().get("usedbalance") != null) {
				used = new BigDecimal(this.getPageCache().get("usedbalance"));
			}
			usable = balanceInfo.getBigDecimal("usable").add(used);
		}
		if (balanceInfo == null)
			return ZERO;
		return usable;
	}

	/**
	 * Turning the balance off zeroes both balance fields and recalculates the receivable and
	 * totals with no balance used.
	 */
	protected void useBalanceChanged() {
		boolean isUseBalance = (boolean) this.getModel().getValue("isusebalance");
		initBalanceInfo();
		if (!isUseBalance) {
			this.setValue("usablebalance", BigDecimal.ZERO);
			this.setValue("usedbalance", BigDecimal.ZERO);
			recalUsedBalance();
			getAlgorithm().calTotalFields();
		}
	}

	/**
	 * 初始化余额信息
	 */
	protected void initBalanceInfo() {
		// The used share is recalculated only on new or edited bills; a viewed bill shows the
		// usable amount only.
		boolean isUseBalance = (boolean) this.getModel().getValue("isusebalance");

		if (isUseBalance) {
			this.setVisible("usablebalance", "usedbalance");
			Object ownerPK = this.getOwnerF7PKValue();
			Object customerPK = this.getCustomerF7PKValue();
			// getUseableBalance already adds the used balance cached for the page.
			BigDecimal usableBalance = getUseableBalance(ownerPK, customerPK);
			this.setValue("usablebalance", usableBalance);
			if (isEdit() || isAddNew()) {
				recalUsedBalance();
			}
		} else {
			this.setDisVisible("usablebalance", "usedbalance");
		}
	}

	protected void recalUsedBalance() {

		// totalorderamount 订单总金额
		// amounttobepaid 应收款项
		// receivedamount 已收款项
		// usablebalance 可用余额
		// usedbalance 已用余额
		BigDecimal totalorderamount = (BigDecimal) this.getModel().getValue("totalorderamount");
		BigDecimal amounttobepaid = (BigDecimal) this.getModel().getValue("amounttobepaid");
		BigDecimal receivedamount = (BigDecimal) this.getModel().getValue("receivedamount");
		BigDecimal usablebalance = (BigDecimal) this.getModel().getValue("usablebalance");

		BigDecimal usedbalance = (BigDecimal) this.getModel().getValue("usedbalance");

		// The amount already paid comes from receiving bills, and the rest is covered by the
		// usable balance as far as it reaches. Example: total 1000, paid 300, usable 500 gives to
		// be paid 200 and used 500; usable 900 gives used 700, to be paid 0.
		BigDecimal paidAmount = ReceivingbillUtil.getBillSalePayAmount(getId(), "saleorder");
		amounttobepaid = totalorderamount.subtract(paidAmount);
		if (amounttobepaid.compareTo(usablebalance) >= 0) {
			amounttobepaid = amounttobepaid.subtract(usablebalance);
			usedbalance = usablebalance;
		} else {
			usedbalance = amounttobepaid;
			amounttobepaid = BigDecimal.ZERO;
		}

		// 如果当前为变更中状态，并且已收总金额不小于订单总金额，就不重置已收
		String orderStatus = (String) this.getModel().getValue("orderstatus");
		// receivedamount becomes paid plus used balance, except while changing when receivedamount
		// already reaches the order total.
		if (!orderStatus.equals(SaleOrderStatus.CHANGING.getFlagStr())
				|| (receivedamount.compareTo(totalorderamount) < 0)) {
			this.setValue("receivedamount", paidAmount.add(usedbalance));
		}
		this.setValue("amounttobepaid", amounttobepaid);
		this.setValue("usedbalance", usedbalance);
	}

	/**
	 * The picker gets owner, customer and the currency id; its map comes back under
	 * drm_account_type_select.
	 */
	private void toSelectedRebate() {
		FormModel formModel = new FormModel("drm_account_type_select", ResManager
				.loadKDString("选择账户类型", "PurOrderMobPlugin_22", "drp-dpa-formplugin"), "5", true);
		formModel.addCustomParam("isProvideData", Boolean.FALSE);
		formModel.addCustomParam("ownerid", this.getOwnerF7PKValue());
		formModel.addCustomParam("customerid", this.getCustomerF7PKValue());
		DynamicObject currency = (DynamicObject) this.getValue("currency");
		formModel.addCustomParam("currencyId", currency.getPkValue());
		formModel.showPage(this);
	}

	/**
	 * Rebate is turned on only for an account with a non-zero amount; setUseRebate(true) runs
	 * before the balance and account type are written.
	 */
	private void accountTypeSelectCloseCallBack(Map<String, Object> returnData) {
		if (returnData == null) {
			return;
		}
		Object accountType = returnData.get("accounttype");
		BigDecimal amount = (BigDecimal) returnData.get("amount");
		if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("所选返利账户的账户余额为0元，无法使用该账户，请重新选择",
					"PurOrderMobPlugin_23", "drp-dpa-formplugin"));
			return;
		}

		this.setUseRebate(Boolean.TRUE);
		this.setValue("rebatebalance", amount);

		this.setValue("rebateaccounttype", accountType);
	}

	/**
	 * A new account type clears isusersetrebate before the algorithm recalculates the used rebate.
	 */
	protected void rebateAccountTypeChanged(PropertyChangedArgs e) {
		DynamicObject order = this.getModel().getDataEntity();
		order.set("isusersetrebate", Boolean.FALSE);
		getAlgorithm().calByUsedRebateChanged();
		initBalanceInfo();
	}

	/**
	 * 用户修改返利抵扣金额
	 * 
	 * @param e
	 */
	protected void usedRebateChanged(PropertyChangedArgs e) {
		// The user's rebate is kept within 0 and the balance. Example: balance 300 and entry 500
		// gives 300 with a tip; -5 gives 0; exactly 0 turns rebate use off.
		DynamicObject order = this.getModel().getDataEntity();
		BigDecimal rebateBalance = order.getBigDecimal("rebatebalance");
		BigDecimal usedRebate = order.getBigDecimal("usedrebate");
		this.setValue("isusersetrebate", Boolean.TRUE);

		if (usedRebate.compareTo(rebateBalance) > 0) {

			this.getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString("返利：本次抵用金额不能大于可用余额[%s]", "PurOrderMobPlugin_24",
											"drp-dpa-formplugin"),
									rebateBalance));

			this.setValue("usedrebate", rebateBalance);
		} else if (usedRebate.compareTo(BigDecimal.ZERO) < 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("返利：本次抵用金额不能小于0", "PurOrderMobPlugin_25", "drp-dpa-formplugin"));
			this.setValue("usedrebate", BigDecimal.ZERO);
		} else if (usedRebate.compareTo(BigDecimal.ZERO) == 0) {
			this.setUseRebate(Boolean.FALSE);
			this.setValue("isusersetrebate", Boolean.FALSE);
		}

		// 需要重新计算已收款等

		getAlgorithm().calByUsedRebateChanged();
		initBalanceInfo();

	}

	/**
	 * Turning rebate off also clears the account type, zeroes the balance and locks the amount
	 * field; either way isusersetrebate is reset to false.
	 */
	protected void setUseRebate(Boolean useRebate) {
		this.setValue("canuserebate", useRebate);
		if (!useRebate) {
			this.setValue("rebateaccounttype", null);
			this.setValue("rebatebalance", BigDecimal.ZERO);
			this.setUnEnable("usedrebate");
		} else {
			this.setEnable("usedrebate");
		}
		this.setValue("isusersetrebate", Boolean.FALSE);

	}

	/**
	 * 跳转到订单评价界面
	 */
	protected void toOrderEvaluate() {
		Map<String, Object> map = new HashMap<>();
		map.put("customerid", getCustomerF7PKValue());
		map.put("ownerid", getOwnerF7PKValue());
		Object orderId = getModel().getDataEntity().get("id");
		map.put("orderid", getModel().getDataEntity().get("id"));
		// 判断是不是第一次评价,查后台数据是不是评价过了。
		QFilter qFilter = new QFilter("billnumber", "=", orderId);
		DynamicObject orderEvaluate = BusinessDataServiceHelper.loadSingle("mdr_bill_evaluate_manage", "id",
				qFilter.toArray());

		// An existing evaluation record, found by billnumber equal to the order id with a non-zero
		// id, is passed to the page as orderevalid.
		if (orderEvaluate != null && orderEvaluate.get("id") != null && !orderEvaluate.get("id").equals(0L)) {
			map.put("orderevalid", orderEvaluate.get("id"));
		}

		FormModel formModel = new FormModel("mdr_order_evaluate_op_mob", ResManager
				.loadKDString("订单评价", "PurOrderMobPlugin_26", "drp-dpa-formplugin"), "5");
		formModel.setCustomParam(map);
		formModel.showPage(this);

	}

	/**
	 * 跳转到当前订单评价页面
	 */
	protected void toEvaluatePage() {
		// A new bill has no id to show evaluations for, so nothing opens; closing the page
		// refreshes the evaluation count.
		if (this.isAddNew()) {
			return;
		}

		Object id = this.getId();
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("mdr_evaluate_mobview");
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setCustomParam("orderid", id);
		parameter.setCloseCallBack(new CloseCallBack(this, "refreshEvaluateCount"));
		this.getView().showForm(parameter);
	}

	/**
	 * 设置评价数据及显示
	 */
	protected void setEvaluateCount() {
		if (this.isAddNew()) {
			return;
		}
		List<QFilter> tbFilters = new ArrayList<QFilter>();
		tbFilters.add(new QFilter("order", "=", this.getId()));
		int count = ORM.create().count("MDR", "mdr_order_evaluates",
				tbFilters.toArray(new QFilter[tbFilters.size()]));
		this.setValue("evaluatecount", count);
	}

	/**
	 * Promotions run through the algorithm, gift rows are then filled in, and the execution list
	 * is rebuilt.
	 */
	protected void executePromotion() {
		getAlgorithm().calByExecutePromotion();
		afterInitNewPresentRowData();

		refreshViewByPromotion();

	}

	/**
	 * 处理所有赠品
	 */
	protected void afterInitNewPresentRowData() {
		// The row count is read again on every pass of the loop.
		for (int i = 0; i < getModel().getEntryRowCount("itementry"); i++) {
			if (isPresent(i)) {
				afterInitNewPresentRowData(i);
			}
		}

	}

	/**
	 * 判断行是否为赠品
	 * 
	 * @param i
	 * @return
	 */
	protected boolean isPresent(int i) {
		// A negative index, when there is no current row, counts as not a gift.
		if (i < 0) {
			return false;
		}
		return (boolean) this.getValue("ispresent", i);
	}

	/**
	 * 该行商品是否已不可用
	 * 
	 * @param i
	 * @return
	 */
	protected boolean isItemDisable(int i, List<Long> usableItemIds) {
		if (i < 0) {
			return false;
		}
		DynamicObject iteminfo = (DynamicObject) this.getValue("item", i);
		return !usableItemIds.contains(iteminfo.getLong("id"));

	}

	/**
	 * 当赠品行变化时
	 * 
	 * @param index
	 */
	protected void afterInitNewPresentRowData(int index) {

		// Combination rows only re-set combitem; other rows re-set the item, copy its name,
		// thumbnail and material, and reset units and quantities. Every row then gets an id,
		// header values and a receive warehouse.
		SaleOrderEntryType entryType = this.getEntryType(index);
		// 套餐行
		if (SaleOrderEntryType.COMBINATION == entryType) {
			DynamicObject item = this.getEntryF7Value("itementry", "combitem", index);
			if (item == null || item.get("id") == null || item.get("id").equals(0L)) {
				return;
			}
			this.setValue("combitem", item.get("id"), index);
		} else {

			DynamicObject item = this.getEntryF7Value("itementry", "item", index);
			if (item == null || item.get("id") == null || item.get("id").equals(0L)) {
				return;
			}
			this.setItemNoChangeEvent(item.get("id"), index);
			String itemTitle = null;
			String thumbnail = null;
			String material = null;
			if (item != null) {
				itemTitle = item.getString("name");
				if (StringUtils.isNotEmpty(item.getString("thumbnail")))
					thumbnail = item.getString("thumbnail");
				if (StringUtils.isNotEmpty(item.getString("material.id")))
					material = item.getString("material.id");
			}
			this.setValue("material", material, index);
			this.setValue("itemimg", thumbnail, index);
			this.setValue("itemtitle", itemTitle, index);

			initRowUnits(index);
			initRowAssistUnits(index);
			// 按初始数量计算各数量
			getAlgorithm().calQtysByInitQty(index);
		}
		// 初始化分录默认数据
		initItemEntryInfo(index);
		// 复制单据头字段
		copyHeadInfo(index);

		// 初始化收货仓库
		initReceiveWarehouse(index);
	}

	/**
	 * Cases fall through, so any of these keys reaches the single refresh.
	 */
	protected void propertyChangeRefreshExecutionList(String key) {
		switch (key) {
		case "owner":
			// 供货渠道
		case "customer":
			// 客户
		case "orderdate":
			// 订货日期
		case "totalqty":
			// 总订货
		case "qty":
		case "taxprice":
			// 单价
		case "price":
			refreshViewByPromotion();
		}
	}

	/**
	 * 为执行结果列表添加数据源监听
	 */
	protected BillList addExecutrionListListener() {
		BillList billList = (BillList) this.getControl(EXECUTIONS_LIST);
		billList.addCreateListDataProviderListener(this);
		return billList;
	}

	/**
	 * The filter 1 != 1 matches nothing, and the rows come from the data provider, which clears
	 * the queried page and fills it from promotion results.
	 */
	protected void refreshViewByPromotion() {
		BillList billList = (BillList) this.getControl(EXECUTIONS_LIST);
		billList.addCreateListDataProviderListener(this);
		MobileControlUtils.BillListRefresh(billList, new QFilter[] { new QFilter("1", "!=", 1) });
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
		// Only the execution list gets a custom provider; other lists keep the default.
		String key = this.getKeyFromEvent(e);
		switch (key) {
		case EXECUTIONS_LIST:
			addExecutionListDataProvider(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 执行结果数据源
	 * 
	 * @param e 参数
	 */
	protected void addExecutionListDataProvider(BeforeCreateListDataProviderArgs e) {
		e.setListDataProvider(new ListDataProvider() {
			/**
			 * 获取分页数据
			 *
			 * @param rowOffset 起始行
			 * @param rowLimit  行数
			 * @return 促销执行结果数据集合
			 */
			@Override
			public DynamicObjectCollection getData(int rowOffset, int rowLimit) {
				// super.getData is called and its rows cleared, leaving an empty collection of the
				// list's row type to fill.
				DynamicObjectCollection col = super.getData(rowOffset, rowLimit);
				col.clear();
				if (!SysParamsUtil.isUsePromotion()) {
					PurOrderMobPlugin.this.setDisVisible("promotionflex");
					return col;
				}
				PromotionApiResult result = PromotionServiceHelper
						.getPromotionResult(PurOrderMobPlugin.this.getPromotionCacheKey());
				List<DynamicObject> executionlist = result.getExecutions();
				if (executionlist.isEmpty()) {
					PurOrderMobPlugin.this.setDisVisible("promotionflex");
					return col;
				}
				PurOrderMobPlugin.this.setVisible("promotionflex");
				Map<DynamicObject, Object> entryResultId = new HashMap<>();
				Object resultid = null;
				Object policyid = null;
				Set<String> showResult = new HashSet<>();
				// Rows are keyed by result id and policy id so each pair shows once; only
				// executions flagged isused produce rows.
				for (DynamicObject execution : executionlist) {
					DynamicObjectCollection executions = execution.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry : executions) {
						// 只展示已使用的执行结果
						Boolean isUsed = execution.getBoolean("isused");
						if (!isUsed) {
							continue;
						}
						resultid = entry.get("resultid");
						DynamicObject policy = execution.getDynamicObject("policy");
						policyid = policy.getPkValue();
						StringBuilder keyStr = new StringBuilder();
						keyStr.append(resultid).append('-').append(policyid);
						String key = keyStr.toString();
						if (showResult.contains(key)) {
							continue;
						}
						showResult.add(key);
						DynamicObject queryobj = col.addNew();
						queryobj.set("id", execution.getPkValue());
						queryobj.set("policy_id", policyid);
						queryobj.set("isused", isUsed);
						queryobj.set("groupnumber", execution.getString("groupnumber"));
						entryResultId.put(queryobj, resultid);

					}
				}
				Collection<Object> resultIds = entryResultId.values();
				// The result relations for all rows are loaded in one cache call, and each row
				// shows its result type name in entryentity.sourceentryids.
				Map<Object, DynamicObject> relations = BusinessDataServiceHelper
						.loadFromCache(resultIds.toArray(new Object[resultIds.size()]), "dpm_result_relation");
				for (DynamicObject entry : col) {
					resultid = entryResultId.get(entry);
					DynamicObject resultType = relations.get(resultid).getDynamicObject("resulttype");
					entry.set("entryentity.sourceentryids", resultType.getString("name"));
				}
				if (!col.isEmpty()) {
					// Reference fields of the built rows are loaded together before the page is
					// returned.
					BusinessDataServiceHelper.loadRefence(col.toArray(),
							col.get(0).getDataEntityType());
				}

				return col;
			}
		});
	}

	// 促销缓存key保存在单据字段中，并同步到页面缓存
	protected String getPromotionCacheKey() {
		// The field value comes first, then the page cache, then the page id as a new key; the
		// chosen key is written to whichever of field and page cache lacks it.
		String key = getStringValue("promotioncachekey");
		if (StringUtils.isEmpty(key)) {
			key = this.getPageCache().get("promotioncachekey");
			if (StringUtils.isEmpty(key)) {
				key = this.getView().getPageId();
				this.getPageCache().put("promotioncachekey", key);
			}
			setValue("promotioncachekey", key);
		} else {
			this.getPageCache().put("promotioncachekey", key);
		}
		return key;
	}

	/**
	 * Loads the stored promotion result of a saved order and copies its cache key into the field;
	 * a new bill or promotions off gives null.
	 */
	private String loadPromotionCache() {
		// 使用促销平台
		if (!SysParamsUtil.isUsePromotion()) {
			return null;
		}
		Object orderPk = getId();
		if (orderPk == null || orderPk.equals(0L)) {
			return null;
		}
		PromotionApiResult result = PromotionServiceHelper.getPromotionResult((Long) orderPk);
		setValue("promotioncachekey", result.getCachekey());
		return result.getCachekey();
	}

	/**
	 * 通过key取字符串字段值
	 * 
	 * @param key 字段标识
	 * @return 字段值
	 */
	public String getStringValue(String key) {
		// String and localized values are returned as text; any other non-null type throws with
		// the field key in the message.
		Object value = getValue(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		} else if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		throw new KDBizException(
				key + ResManager.loadKDString(":不是String类型字段！", "PurOrderMobPlugin_27", "drp-dpa-formplugin"));
	}

	/**
	 * 打开执行结果选择页面
	 */
	private void openExecutionSelectMobPage() {
		// The picker gets the current promotion cache key and returns the chosen execution id
		// under dpm_executionselect_mob.
		FormModel model = new FormModel("dpm_executionselect_mob", ResManager
				.loadKDString("选择促销执行结果", "PurOrderMobPlugin_28", "drp-dpa-formplugin"), "15", true);
		model.addCustomParam("promotioncachekey", getPromotionCacheKey());
		model.showPage(this);
	}

	/**
	 * 对执行结果进行选择后
	 * 
	 * @param returnData 选中的执行结果id
	 */
	private void executionSelectMobCloseCallBack(Object returnData) {
		// returnData must equal an execution's primary key; only an unused execution is switched
		// to, using its policy id and the first character of its group number.
		if (returnData == null) {
			return;
		}
		PromotionApiResult result = PromotionServiceHelper.getPromotionResult(getPromotionCacheKey());
		List<DynamicObject> executions = result.getExecutions();
		for (DynamicObject execution : executions) {
			if (returnData.equals(execution.getPkValue())) {

				if (execution.getBoolean("isused")) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("请选中未使用的执行结果进行切换！", "PurOrderMobPlugin_29", "drp-dpa-formplugin"));
					return;
				}
				switchPromotionExecution(execution.getDynamicObject("policy").getPkValue(),
						execution.getString("groupnumber").charAt(0));
				return;
			}
		}
		this.getView().showErrorNotification(
				ResManager.loadKDString("不存在对应促销执行结果", "PurOrderMobPlugin_30", "drp-dpa-formplugin"));
	}

	/**
	 * After the switch, gift rows are re-initialised and the execution list rebuilt.
	 */
	protected void switchPromotionExecution(Object promotionid, char groupnumber) {
		getAlgorithm().calBySwitchPromotionExecutions(promotionid, groupnumber);
		afterInitNewPresentRowData();
		refreshViewByPromotion();

	}

	/**
	 * 判断两个数值是否不相等
	 */
	private boolean checkBigDecimalChange(int i, BigDecimal oldValue, String key) {
		// Unchanged means equal by compareTo, or both null; 5.0 and 5.00 count as unchanged, while
		// null and 0 count as changed.
		BigDecimal value = (BigDecimal) this.getModel().getValue(key, i);
		return !(value != null && oldValue != null && value.compareTo(oldValue) == 0
				|| value == null && oldValue == null);
	}

	/**
	 * 获取单据算法
	 * 
	 * @return
	 */
	protected SaleOrderAlgorithm getAlgorithm() {
		// A new algorithm is built on each call around the current data entity, view and page
		// cache, so nothing is kept in the algorithm object between calls.
		return new SaleOrderMobAlgorithm(this.getModel().getDataEntity(true), this.getView(), this.getPageCache());
	}

	/**
	 * 
	 * 隐藏营销活动区域
	 */

	protected void hiddenFlex() {
		// For each row, shows price or taxprice by the header hastax flag, and the item or gift
		// style by the row's ispresent flag.
		CardEntry card = (CardEntry) this.getView().getControl("itementry");
		if (card == null) {
			return;
		}
		Boolean hasTax = this.getModel().getDataEntity(true).getBoolean("hastax");
		DynamicObjectCollection objs = this.getModel().getEntryEntity("itementry");
		if (objs == null) {
			return;
		}
		DynamicObject obj = null;
		for (int i = 0; i < objs.size(); i++) {
			obj = objs.get(i);
			hasTaxHidden(hasTax, card, i);
			isPresentHidden(obj.getBoolean("ispresent"), card, i);
		}

	}

	/**
	 * 单价与含税单价隐藏
	 */
	private void hasTaxHidden(boolean hasTax, CardEntry card, int i) {
		card.setChildVisible(!hasTax, i, "price");
		card.setChildVisible(hasTax, i, "taxprice");
	}

	/**
	 * 商品样式与赠品样式隐藏
	 * 
	 * @param isPresent
	 * @param card
	 * @param i
	 */
	private void isPresentHidden(boolean isPresent, CardEntry card, int i) {
		card.setChildVisible(!isPresent, i, "itemstlye");
		card.setChildVisible(isPresent, i, "presentstyle");
	}

	/**
	 * 获取行分录类型
	 */
	protected SaleOrderEntryType getEntryType(int i) {
		// An empty entry type throws, naming the row by its 1-based number.
		String entrytype = (String) this.getValue("entrytype", i);
		if (StringUtils.isEmpty(entrytype)) {
			throw new KDBizException(MessageFormat.format(ResManager
					.loadKDString("第{0}行分录，分录类型为空,请重新初始化行", "PurOrderMobPlugin_35", "drp-dpa-formplugin"), i + 1));
		}

		return EnumUtil.toSaleOrderEntryType(entrytype);

	}

	/**
	 * 设置行商品
	 * 
	 * @param itemId 商品id
	 * @param index  索引
	 */

	protected void setItemNoChangeEvent(Object itemId, int index) {
		// Sets the row item through this plugin's setValue overload.
		this.setValue("item", itemId, index);
	}

	/**
	 * 设置单据头字段值
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void setValue(String key, Object value) {
		// These overrides route header and row writes to the base class overloads with false as
		// the last argument; setRowValue does the same as the row setValue.
		this.setValue(key, value, false);
	}

	@Override
	public void setValue(String key, Object value, int i) {
		this.setValue(key, value, i, false);
	}

	/**
	 * 设置行字段值
	 * 
	 * @param colName
	 * @param value
	 * @param rowIndex
	 */
	public void setRowValue(String colName, Object value, int rowIndex) {
		this.setValue(colName, value, rowIndex, false);
	}
}
