/*
 * Runs the edit form of a return-order request. It fills header defaults from the current user's
 * first authorized customer and limits each F7 lookup to the chosen customer and supply channel.
 * It also recalculates row prices, discounts, tax and totals as fields change. propertyChanged
 * routes every change: header changes cascade (customer clears owner; owner resets sale org,
 * settle org and salesperson), and row changes go through priceChangedHandler or
 * qtyChangedHandler, which recompute the row and then the header totals. The header hastax flag
 * decides whether the tax-inclusive or the tax-exclusive price drives the arithmetic, and amounts
 * round to at least four decimals. Voiding must pass a modal confirmation first, and is then
 * re-invoked with an afterconfirm option so it is not asked again.
 */
package kd.drp.dpa.formplugin.returnorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.drp.dpa.common.algorithm.SaleOrderAlgorithm;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.constants.BigDecimalConstants;
import kd.drp.mdr.common.enums.Status;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.handler.OrderOperateLogHandler;
import kd.drp.mdr.common.item.ConversionDirection;
import kd.drp.mdr.common.itemcontrol.ItemSaleControlUtil;
import kd.drp.mdr.common.util.BigDecimalUtil;
import kd.drp.mdr.common.util.BillTypeParameterHelper;
import kd.drp.mdr.common.util.BizValidateUtils;
import kd.drp.mdr.common.util.ConsigneeAddressUtil;
import kd.drp.mdr.common.util.CustomerSalerUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.common.util.PriceUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.common.util.WebUtil;
import kd.drp.mdr.formplugin.MdrBasePlugin;
import kd.drp.mdr.formplugin.formhandler.UnitFormHandler;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can narrow the choices of every field
 * registered in registerListener.
 */
public class ReturnOrderReqEditPlugin extends MdrBasePlugin implements BeforeF7SelectListener {

	/**
	 * Property key read from an item by both lockAssistAttrByItem overloads to decide whether the
	 * assistattr column may be edited.
	 */
	public static final String HAS_ATTR = "hasattr";
	/**
	 * Operation key of voiding; beforeDoOperation intercepts it for confirmation and
	 * closedCallBack re-invokes it.
	 */
	private final static  String INVALID = "invalid";
	protected final static String TO_VALID = "valid";
	
	/**
	 * Toolbar item keys hidden by lockAllField, and the add-row key by setViewLockProperties, so
	 * locked bills cannot gain or lose rows.
	 */
	protected final static String TO_ADD_ROW = "advconbaritemap";
	protected final static String TO_DEL_ROW = "advconbaritemap1";
	/**
	 * Operation keys that afterDoOperation reacts to once the operation has succeeded.
	 */
	protected final static String DELETEENTRY = "deleteentry";
	protected final static String MODIFY = "modify";
	protected final static String UNAUDIT = "unaudit";
	

	/**
	 * Built on first use by getAlgorithm and kept for the life of this plugin instance.
	 */
	private SaleOrderAlgorithm algo = null;

	/**
	 * Lazily creates the algorithm from the current data entity, view and page cache; each later
	 * call returns the same instance.
	 */
	protected SaleOrderAlgorithm getAlgorithm() {
		if (algo == null)
			algo = new SaleOrderAlgorithm(getModel().getDataEntity(true),
					getView(), getPageCache());
		return algo;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these fields reach beforeF7Select; a field missing from this list opens its F7
		// without the filters added there.
		addF7Listener(this, new String[] { "customer", "saler", "owner",
				"item", "assistattr", "unit", "consigneeaddress", "enquirychannel",
				"paychannel","billtype" });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Bill parameters run first, when customer and owner are still empty, so their setSaler
		// call finds no relation; initDefaultVals calls setSaler again once owner is filled.
		setBillParameter();
		initDefaultVals();
	}
	
	/**
	 * Locking used for generated bills in saved status: header customer, owner and order number
	 * are locked, and each row has every column locked and then qty, unit and one price column
	 * reopened.
	 */
	private void setViewLockProperties(){
		setDisVisible(TO_ADD_ROW);
		setUnEnable("customer", "owner", "ordernumber");
		// 明细字段
		DynamicObjectCollection itementry = getModel().getEntryEntity(
				"itementry");
		int i = 0;
		for (DynamicObject row : itementry) {
			DataEntityPropertyCollection properties = row
					.getDataEntityType().getProperties();
			List<String> keys = new ArrayList<String>(properties.size());
			for (IDataEntityProperty property : properties) {
				keys.add(property.getName());
			}
			// Locks all row columns first, so that the setEnable calls after it are the only
			// editable exceptions; reversing the order would leave every column locked.
			setUnEnable(i, keys.toArray(new String[0]));
			setEnable(i, "qty");
			setEnable(i, "unit"); // 生单：仅允许修改单位、数量及单价
			
			// Present (gift) rows keep their price locked; otherwise hastax picks taxprice or
			// itemprice as the single editable price.
			boolean isPresentItem = isPresentItem(i);
			if(!isPresentItem) {
				if(isHasTax()){
					setEnable(i, "taxprice");
				}
				else {
					setEnable(i, "itemprice");
				}
			}
			
			i++;
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// A bill with an order number is fully locked; assistbilltype is filled from the bill-type
		// parameter first if it is still empty.
		if(isGenerateOrder()) {
			DynamicObject assistBillType = (DynamicObject) getModel().getValue("assistbilltype");
			if(null == assistBillType) {
				setBillParameter();
			}
			lockAllField();
		}
		else {
			initBillPropertiesLockByBillStatus();
		}
		
		String area = getStringValue("area");
		// An empty area is replaced by 0, the same value fillConsigneeInfo uses when no address is
		// chosen.
		if(StringUtils.isEmpty(area)) {
			setValue("area", 0);
		}
	}
	
	/**
	 * Locks every header property and every property of each itementry row, then hides both row
	 * add and delete controls.
	 */
	protected void lockAllField(){
		DataEntityPropertyCollection billProperties = getModel().getDataEntityType().getProperties();
		List<String> billPropertiesName = billProperties.stream().map(IMetadata::getName).collect(Collectors.toList());
		setUnEnable(billPropertiesName.toArray(new String[0]));

		DynamicObjectCollection itementry = getModel().getEntryEntity("itementry");
		int i = 0; 
		for (DynamicObject row : itementry) {
			DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
			Set<String> propertiesName = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
			// The row index is advanced here, so it stays aligned with the collection order of
			// itementry.
			setUnEnable(i++, propertiesName.toArray(new String[0]));
		}
		
		setDisVisible(TO_ADD_ROW);
		setDisVisible(TO_DEL_ROW);
	}
	
	/**
	 * Saved bills show the modify button and get either generated-bill locking or a currency
	 * default, then per-row assist-attribute and auxpty rules; status D locks everything; any
	 * other status changes nothing here.
	 */
	protected void initBillPropertiesLockByBillStatus(){
		if (Status.SAVED.toString().equalsIgnoreCase(getStringValue("billstatus"))) {
			setVisible("bar_modify");
			if(isGenerateOrder()) {
				setViewLockProperties();
			}
			else {
				setCurrencyByCustomer();
			}
			setAllItemAssistantAttrLock();
			setAllMaterialAuxptyVisibilityAndLock();
		}
		else if("D".equalsIgnoreCase(getStringValue("billstatus"))) {
			lockAllField();
		}
	}
	
	/**
	 * True only when ordernumber is non-null and not empty, which is what marks a bill as
	 * generated.
	 */
	public boolean isGenerateOrder(){
		boolean isGenerate = false;
		Object ordernumber = this.getView().getModel().getValue("ordernumber");
		if (null != ordernumber && StringUtils.isNotEmpty(ordernumber)) {
			isGenerate = true;
		}
		return isGenerate;
	}
	
	/**
	 * Only Boolean.TRUE counts; a null or false hastax value means prices are entered without tax.
	 */
	public boolean isHasTax(){
		boolean isHasTax = false;
		Object hastax = getView().getModel().getValue("hastax");
		if (Boolean.TRUE.equals(hastax)) {
			isHasTax = true;
		}
		return isHasTax;
	}
	

	/**
	 * Uses only the first ID from UserUtil.getOwnerIDs as the candidate customer, and sets nothing
	 * when that list is null or empty.
	 */
	protected void initDefaultVals(){
		List<Object> ownerIDs = UserUtil.getOwnerIDs();
		if(ownerIDs != null && ownerIDs.size()>0) {
			/**
			 * 1.当前授权的分销商是采购客户时才设为客户默认值，否则不设置。
			 * 2.带出客户对应的第一个供货渠道设为默认值，没有则不处理。
			 */
			boolean isBuyer = false;
			// The first owner ID is loaded as a mdr_customer record; the loop below reads its
			// customerfunctions directly.
			DynamicObject customer=(BusinessDataServiceHelper.loadSingle(ownerIDs.get(0), "mdr_customer"));
			for(DynamicObject customerfunction:customer.getDynamicObjectCollection("customerfunctions")) {
				// Any function numbered 001 marks the customer as a buyer; without it the header
				// stays empty.
				if("001".equalsIgnoreCase(customerfunction.getDynamicObject("fbasedataid").getString("number"))) {
					isBuyer = true;
				}
			}
			if(isBuyer) {
				setValue("customer", ownerIDs.get(0));
				List<Object> authOwnerIDs = CustomerUtil
						.getAuthOwnerIDs(ownerIDs.get(0));
				if (authOwnerIDs != null && authOwnerIDs.size() > 0) {
					setValue("owner", authOwnerIDs.get(0));
					setSaler();
				}
				// With exactly one owner ID there is nothing else to choose, so the customer field
				// is locked.
				if(ownerIDs.size() == 1) {
					setUnEnable("customer");
				}
				// 销售组织
				setSaleOrg();
			}
		}
	}
	
	/**
	 * Takes the owner's bizgroup as the sale organization and then derives the settlement
	 * organization from it.
	 */
	protected void setSaleOrg() {
		/**
		 * 取得业务组织设置为销售组织
		 */
		DynamicObject owner = getOwnerF7Value();
		if (null != owner) {
			long bizGroup = owner.getLong("bizgroup.id");
			setValue("saleorg", bizGroup);
			setSettleOrg(getF7Value("saleorg"));
		}
	}
	
	/**
	 * A null sale org clears balanceorg; otherwise the company found for the sale org is used,
	 * falling back to the sale org itself when none is returned. Either way the exchange-rate
	 * fields are refreshed afterwards.
	 */
	protected void setSettleOrg(DynamicObject saleOrg) {

		if(null == saleOrg) {
			setValue("balanceorg", null);
		}
		else {
			Map<String, Object> map = OrgUnitServiceHelper
					.getCompanyByOrg(saleOrg.getLong("id"), Boolean.FALSE, Boolean.TRUE);
			if (!CollectionUtils.isEmpty(map)) {
				setValue("balanceorg", map.get("id"));
			} else {
				setValue("balanceorg", saleOrg);
			}
			setUnEnable("balanceorg");
		}
		setExRateTable();
	}
	
	/**
	 * Recomputes exratetable, localcurrency and exchangerate from the settlement org. With no
	 * settlement org the rate becomes 1 and the local currency is cleared.
	 */
	private void setExRateTable() {
		Object settleOrg = getValue("balanceorg");
		if (null == settleOrg) {
			setValue("exratetable", null);
			setValue("exchangerate", 1, false);
			setValue("localcurrency", null, false);
		}
		else if (settleOrg instanceof DynamicObject) {
			// 结算汇率表与汇率，
			DynamicObject[] accountingsys = BusinessDataServiceHelper.load("bd_accountingsys_base",
					"id,exratetable,basecurrrency",
					new QFilter[] { new QFilter("baseacctorg", "=", ((DynamicObject) settleOrg).getPkValue()) });
			// Only the first accounting system found for the settlement org is used. Each missing
			// piece below (rate table, currency, bill date, base currency) returns early, so
			// exratetable may already be set while the rate keeps its old value.
			if (accountingsys.length > 0) {
				// 结算汇率表
				Object exratetable = accountingsys[0].get("exratetable");
				if (null == exratetable) {
					return;
				}
				setValue("exratetable", exratetable);
				// 源币别
				Object currency = getValue("currency");
				if (null == currency) {
					return;
				}
				Long srcCurId = (Long) ((DynamicObject) currency).getPkValue();
				// 单据日期
				Object orderDate = getValue("billdate");
				if (null == orderDate) {
					return;
				}
				Object basecurrrency = accountingsys[0].get("basecurrrency");
				if (null == basecurrrency) {
					return;
				}
				setValue("localcurrency", basecurrrency, false);
				// The source currency is the bill currency and the target is the accounting
				// system's base currency, looked up on the bill date.
				setExchangeRate(srcCurId, (Long) ((DynamicObject) basecurrrency).getPkValue(),
						(Long) ((DynamicObject) exratetable).getPkValue(), (Date) orderDate);
			}

		}
	}
	
	
	private void setExchangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
		BigDecimal exchangeRate = calcExChangeRate(srcCurId, targetCurId, exRateTableId, date);
		this.setValue("exchangerate", exchangeRate);
	}
	
	/**
	 * Same currency gives 1 without a lookup; a lookup that returns null, zero or a negative rate
	 * also falls back to 1, e.g. a missing rate gives 1 rather than 0.
	 */
	private BigDecimal calcExChangeRate(Long srcCurId, Long targetCurId, Long exRateTableId, Date date) {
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
	
	public void setOwnerFilter() {
		setF7Filter("owner", getOwnerFilter());
	}
	
	/**
	 * Owners are limited to the IDs authorized for the chosen customer; with no customer the
	 * filter 1 = 0 matches no rows, so the F7 shows nothing.
	 */
	public QFilter getOwnerFilter() {
		Object customerId = getF7PKValue("customer");
		if (customerId != null) {
			List<Object> authOwnerIDs = CustomerUtil
					.getAuthOwnerIDs(customerId);
			return new QFilter("id", "in", authOwnerIDs);
		}
		return new QFilter("1", "=", "0");
	}

	public void setCustomerFilter() {
		setF7Filter("customer", getCustomerFilter());
	}

	/**
	 * Customers are limited to the user's authorized owner IDs that also have function 001, the
	 * purchasing-customer function.
	 */
	public QFilter getCustomerFilter() {
		QFilter customerFilter = WebUtil.getIdQFilter(UserUtil
				.getAuthorizedOwnerIDs());
		// 001表示的是采购客户
		customerFilter.and(new QFilter("customerfunctions.fbasedataid.number",
				"=", "001"));
		return customerFilter;
	}

	/**
	 * Adds a filter or cancels the F7 per field. Cancelled cases show a message first, so the user
	 * knows which header field must be filled.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		DynamicObject item = null;
		int index = e.getRow();
		switch (key) {
		case "customer":
			F7Utils.addF7Filter(e, this.getCustomerFilter());
			break;

		case "owner":
			F7Utils.addF7Filter(e, this.getOwnerFilter());
			break;

		// saler的F7为树状表单，所以在这里BeforeF7SelectEventArgs事件中自定义过滤
		case "saler":
			// Salesperson choices need an owner; the allowed IDs come from the customer-owner
			// salesperson relation, and setNoTreeF7 is applied before the id filter.
			Object ownerId = getF7PKValue("owner");
			if (ownerId == null) {
				this.getView()
						.showMessage(ResManager.loadKDString("销售渠道不得为空", "ReturnOrderReqEditPlugin_0", "drp-dpa-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			List<Object> salers = CustomerSalerUtil.queryCustomerSalerPK(
					this.getF7PKValue("customer"), ownerId);
			List<QFilter> salerList = new ArrayList<>();
			setNoTreeF7(e);
			QFilter qFilter = new QFilter("id", "in", salers);
			salerList.add(qFilter);
			F7Utils.addF7Filter(e, salerList);
			break;

		case "item":
			Object ownerIds = getF7PKValue("owner");
			if (ownerIds == null) {
				this.getView()
						.showMessage(ResManager.loadKDString("供货渠道不得为空", "ReturnOrderReqEditPlugin_1", "drp-dpa-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			Object customerId = getF7PKValue("customer");
			if (customerId == null) {
				this.getView()
						.showMessage(ResManager.loadKDString("要货渠道不得为空", "ReturnOrderReqEditPlugin_2", "drp-dpa-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			List<QFilter> fs = new ArrayList<QFilter>();
			// Item choices come from the sale-control filter for this owner and customer, built
			// with the page cache.
			fs.add(ItemSaleControlUtil.getItemFilterUsePageCache(getOwnerF7PKValue(), getCustomerF7PKValue(), getPageCache()));
			F7Utils.addF7Filter(e, fs);
			break;
		case "assistattr":// 物料辅助属性
			// Both the row item object and its primary key are read; the item object decides
			// whether to cancel, and the key builds the filter.
			item = (DynamicObject) getValue("item", index);
			Object itemId = getEntryF7PKValue("itementry", "item", index);
			if (item == null) {
				this.getView()
						.showMessage(ResManager.loadKDString("请先选择商品", "ReturnOrderReqEditPlugin_3", "drp-dpa-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			QFilter assistFilter = new QFilter("item", "=", itemId);
			F7Utils.addF7Filter(e, assistFilter);
			break;
		case "unit":
			item = getEntryF7Value("itementry", "item", index);
			if (item == null) {
				this.getView()
						.showMessage(ResManager.loadKDString("请先选择商品", "ReturnOrderReqEditPlugin_3", "drp-dpa-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			// Unit choices are limited to the units that UnitFormHandler returns for the row's
			// item.
			List<Object> unitIdList = getUnitFormHandler().getUnitIdList(
					item.get("id"));
			List<QFilter> unitList = new ArrayList<>();
			unitList.add(new QFilter("id", "in", unitIdList));
			F7Utils.addF7Filter(e, unitList);
			break;
		case "consigneeaddress":
			QFilter addressFilter = ConsigneeAddressUtil.getConsigneeAddressQFilter(getCustomerF7PKValue());
			F7Utils.addF7Filter(e, addressFilter);
			break;
		case "enquirychannel":
			// Enquiry and pay channels both need a customer, because getEntryChannelCommonFilter
			// builds its filter from that customer.
			if(null == this.getF7Value("customer")) {
				e.setCancel(true);
				this.getView().showMessage("请先选择退货渠道");					
				break;
			}
			F7Utils.addF7Filter(e, getEntryRequiryChannelFilter());
			break;
		case "paychannel":
			if(null == this.getF7Value("customer")) {
				e.setCancel(true);
				this.getView().showMessage("请先选择退货渠道");					
				break;
			}
			F7Utils.addF7Filter(e, getEntrySettleChannelFilter());
			break;			
		case "billtype":
			// The sys005 return-order bill type is excluded from the bill-type choices.
			QFilter billTypeFilter=new QFilter("number", "!=","mdr_returnorder_sys005");
			F7Utils.addF7Filter(e, billTypeFilter);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A false triggerChangeEvent swallows exactly one change event and re-arms the flag;
		// calcPrice and calcTaxPrice clear it before writing a price.
		if (!triggerChangeEvent) {
			triggerChangeEvent = true;
			return;
		}
		String key = e.getProperty().getName();
		int index = getRowIndex(e);
		switch (key) {
		case "customer":
			// Customer change cascades: owner, salesperson and rows are cleared, then currency,
			// row channel defaults and a default owner are filled.
			clearCustomer();
			setCurrencyByCustomer();
			setAllEntryRowDefaultValue();
			setSaleChannel();
			break;
		case "owner":
			clearOwner();
			setSaleOrg();
			setSaler();
			break;
		case "item":
			// A new item resets row channels, reloads units and prices, recomputes amounts and
			// totals, and then applies the auxpty visibility rule.
			setEntryDefaultValue(index);
			itemChange(index);
			qtyChangedHandler(index);
			setMaterialAuxptyVisibilityAndLock(index);
			break;
		case "unit":
			unitChange(index);
			break;
		case "qty":
			qtyChange(index);
			qtyChangedHandler(index);
			break;
		case "assistattr":
			assistAttrChange(index);
			break;
		case "itemprice":
			priceChangedHandler(index);
			break;
		case "taxprice":
			setItemPriceByTaxPrice(index);
			priceChangedHandler(index);
			break;
		case "assistqty":
			assistQtyChange(index);
			break;
		case "currency":
			setExRateTable();
			break;
		case "consigneeaddress":
			fillConsigneeInfo();
			break;
		case "ispresent":
			isPresentHandler(index);
			break;
		case "billtype":
			setBillParameter();
			break;
		case "discounttype":
			discountTypeChangedHandler(index);
			break;
		case "discount":
			discountChangedHandler(index);
			break;
		case "balanceorg":
			setExRateTable();
			break;
		case "taxrate":
			taxRateChangeHandler(index);
			break;
		}
	}

	/**
	 * A tax-rate change recomputes the tax-exclusive price from the current tax-inclusive price
	 * and then reruns the amount chain.
	 */
	private void taxRateChangeHandler(int index) {
		includeTaxCalcPrices(index);
		priceChangedHandler(index);
	}
	
	/**
	 * Divides taxprice by (1 + rate/100); for example taxprice 113 and rate 13 give 113 / 1.13 =
	 * 100.0000. A taxprice of zero or less only shows a tip, and the prices are left as they are.
	 */
	private void includeTaxCalcPrices(int index) {
		DynamicObject entry = getModel().getEntryEntity("itementry").get(index);
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		BigDecimal taxPrice = BigDecimalUtil.getNullToZero(entry, "taxprice");
		
		if(BigDecimal.ZERO.compareTo(taxPrice) >= 0) {
			getView().showTipNotification(String.format("第%s行分录，含税单价，小于或等于0，请检查", index + 1));
			return;
		}
		BigDecimal itemPrice = taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))), getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		setValue("itemprice", itemPrice, index);
		priceChangedHandler(index);
	}
	
	/**
	 * True only when the system channel version is A; it decides whether the auxptyid column is
	 * shown at all.
	 */
	protected boolean isAllChannelCloudVersion(){
		if("A".equals(SysParamsUtil.getChannelVersion())){
			return true;
		}
		return false;
	}
	
	/**
	 * Reports the item's hasattr flag for the row, and false when the row has no item.
	 */
	protected boolean isEnableAssistAttribute(int index){
		DynamicObject row = this.getModel().getEntryEntity(
				"itementry").get(index);
		DynamicObject item = row.getDynamicObject("item");
		if(null != item){
			return item.getBoolean("hasattr");
		}
		return false;
	}
	
	protected void setAllMaterialAuxptyVisibilityAndLock(){
		int rowCount = getModel().getEntryEntity("itementry").getRowCount();
		for(int i=0; i<rowCount; i++){
			setMaterialAuxptyVisibilityAndLock(i);
		}
	}
	
	/**
	 * In version A the auxptyid column is shown and locked, then unlocked for rows whose material
	 * has isuseauxpty; in other versions the column is hidden.
	 */
	protected void setMaterialAuxptyVisibilityAndLock(int index){
		if(isAllChannelCloudVersion()){
			setVisible("auxptyid");
			setUnEnable(index, "auxptyid");
			Object material = getValue("material", index);
			if(material instanceof DynamicObject  && ((DynamicObject)material).getBoolean("isuseauxpty")){
				setEnable(index, "auxptyid");
			}
		}
		else{
			setDisVisible("auxptyid");
		}
	}
	
	protected void setAllItemAssistantAttrLock(){
		int rowCount = getModel().getEntryEntity("itementry").getRowCount();
		for(int i=0; i<rowCount; i++){
			setItemAssistantAttrLock(i);
		}
	}
	
	/**
	 * Rows without an item are left untouched; a hasattr item unlocks assistattr only on bills
	 * without an order number, while other items lock it.
	 */
	protected void setItemAssistantAttrLock(int index){
		Object item = getValue("item", index);
		if(item instanceof DynamicObject){
			boolean hasAttr = ((DynamicObject)item).getBoolean("hasattr");
			if(hasAttr){
				if(!isGenerateOrder()){
					setEnable(index, "assistattr");
				}
			}
			else{
				setUnEnable(index, "assistattr");
			}
		}
	}
	
	/**
	 * Queries the customer's enabled authorizations, default ones first. One authorization is
	 * always used; with several, the first is used only if it is the default, so several without a
	 * default leave owner empty.
	 */
	private void setSaleChannel() {
		// 带出客户唯一或默认的授权供货渠道
		Object customer = getCustomerF7PKValue();
		if(null != customer) {
			QFilter filter = new QFilter("customer", "=", customer).and("enable", "=", "1");
			DynamicObjectCollection owners = QueryServiceHelper.query("mdr_customer_authorize", 
					String.join(",", "authowner", "isdefault"), filter.toArray(), "isdefault desc");
			if(!CollectionUtils.isEmpty(owners)) {
				if(1 == owners.size()) {
					setValue("owner", owners.get(0).get("authowner"), true);
				}
				else if(owners.get(0).getBoolean("isdefault")){
					setValue("owner", owners.get(0).get("authowner"), true);
				}
			}
		}
	}
	
	/**
	 * Type A (rate) accepts 0 up to but not including 100, so 100 is rejected. Type B (per-unit
	 * amount) accepts values above 0 up to the tax price. A rejected value is reset to zero, and
	 * the amounts are then recomputed.
	 */
	private void discountChangedHandler(int index) {
		BigDecimal discount = (BigDecimal) getValue("discount", index);
		String discountType = (String) getValue("discounttype", index);
		if("A".equalsIgnoreCase(discountType)) {
			if(BigDecimal.ZERO.compareTo(discount) > 0 || BigDecimal.valueOf(100).compareTo(discount) <= 0) {
				getView().showErrorNotification("折扣率，必须在0-100之间，请重新填写");
				setValue("discount", BigDecimal.ZERO, index, true);
			}
		}
		else if("B".equalsIgnoreCase(discountType)) {
			BigDecimal taxPrice = (BigDecimal) getValue("taxprice", index);
			if(BigDecimal.ZERO.compareTo(discount) >= 0 || taxPrice.compareTo(discount) < 0) {
				getView().showErrorNotification("单位折扣额，必须在0-含税单价之间，请重新填写");
				setValue("discount", BigDecimal.ZERO, index, true);
			}			
		}
		qtyChangedHandler(index);
	}

	/**
	 * Switching the discount type zeroes the discount, since a rate and a per-unit amount are not
	 * interchangeable.
	 */
	private void discountTypeChangedHandler(int index) {
		this.getView().showMessage("请重新设置折扣率/单位折扣额");
		setValue("discount", BigDecimal.ZERO, index, true);
	}

	/**
	 * A present row gets a zero tax price and locked columns. Unmarking it reloads the list price,
	 * recomputes amounts and unlocks the editable columns.
	 */
	protected void isPresentHandler(int index) {

		boolean isPresentItem = isPresentItem(index);
		
		if (isPresentItem) {
			setValue("taxprice", BigDecimal.ZERO, true);
			lockColumnIfPresentItem(index);
		} else {
			resetPrice(index);
			priceChangedHandler(index);
			unLockColumnIfNotPresentItem(index);
		}
		
	}
	
	/**
	 * Reopens the columns a normal row may edit, then reapplies the auxpty and assist-attribute
	 * rules, which can relock some of them.
	 */
	protected void unLockColumnIfNotPresentItem(int index) {
		setEnable(index, "item", "qty", "unit", "discounttype",
				"discounttype", "discount", "taxprice", "taxrate", "stockid",
				"enquirychannel", "paychannel","remark");
		
		setMaterialAuxptyVisibilityAndLock(index);
		lockAssistAttrByItem(index);
	}

	/**
	 * Locks every row property, then reopens only the present flag, qty and unit, so a gift row
	 * can still change quantity or stop being a gift.
	 */
	private void lockColumnIfPresentItem(int index) {

		DynamicObject row = getModel().getEntryEntity("itementry").get(index);
		DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
		List<String> keys = new ArrayList<String>(properties.size());
		for (IDataEntityProperty property : properties) {
			keys.add(property.getName());
		}

		setUnEnable(index, keys.toArray(new String[0]));
		setEnable(index, "ispresent");
		setEnable(index, "qty", "unit");

	}
	
	/**
	 * Parses the present flag from its string form; any value other than a case-insensitive "true"
	 * means not present.
	 */
	protected boolean isPresentItem(int index) {
		Object value = getValue("ispresent", index);
		if(Boolean.parseBoolean(value.toString())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Copies contact, phones, detail address and area from the chosen address. The address field
	 * is parsed with Integer.valueOf into the area value, so a non-numeric value raises
	 * NumberFormatException; clearing the address blanks all of them and sets area to 0.
	 */
	private void fillConsigneeInfo() {
		DynamicObject consigneeAddress = getF7Value("consigneeaddress");
		if(null != consigneeAddress) {
			setValue("consigneename", consigneeAddress.getString("contactname"));
			setValue("consigneephone", consigneeAddress.getString("telephone"));
			setValue("consigneefixedtel", consigneeAddress.getString("fixedtel"));
			String address = consigneeAddress.getString("address");
			if(StringUtils.isEmpty(address)) {
				setValue("area", 0);
			}
			else {
				setValue("area", Integer.valueOf(address));
			}
			setValue("detailaddress", consigneeAddress.getString("address2"));
		}
		else {
			setValue("consigneename", null);
			setValue("consigneephone", null);
			setValue("consigneefixedtel", null);
			setValue("area", 0);
			setValue("detailaddress", null);
		}

	}
	
	/**
	 * Fills the currency from the customer only when it is still empty, so an already chosen
	 * currency is kept; with no customer the currency is cleared.
	 */
	protected void setCurrencyByCustomer(){
		DynamicObject customer = getModel().getDataEntity().getDynamicObject("customer");
		if (null != customer) {
			
			Object localCurrency = getValue("currency");
			if(null == localCurrency) {
				setValue("currency", customer.getLong("currency.id"), true);
			}
			
		}
		else {
			setValue("currency", null, true);
		}
	}
	
	/**
	 * Each row setter recalculates from qty, prices, rate and discount rather than from stored
	 * amounts. calcSumAmounts reads the stored row amounts, so it has to run last.
	 */
	private void qtyChangedHandler(int rowIndex) {
		setDiscountAmount(rowIndex);
		setTaxAndPriceAmount(rowIndex);
		setTaxAmount(rowIndex);
		setAmount(rowIndex);
		calcSumAmounts();
	}

	private void setTaxAndPriceAmount(int rowIndex) {
		BigDecimal taxAndPriceAmount = calcTaxAndPriceAmount(rowIndex);
		setValue("amountandtax", taxAndPriceAmount, rowIndex);
	}
	
	/**
	 * With hastax the total is qty × taxprice minus the discount amount, e.g. 2 × 113 − 22.6 (10
	 * percent) = 203.4000. Without tax it is amount plus tax amount.
	 */
	private BigDecimal calcTaxAndPriceAmount (int rowIndex) {
		BigDecimal taxAndPriceAmount = BigDecimal.ZERO;
		DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
		BigDecimal qty = BigDecimalUtil.getNullToZero(entry, "qty");
		if(isHasTax()) {
			BigDecimal taxPrice = BigDecimalUtil.getNullToZero(entry, "taxprice");
			taxAndPriceAmount = qty.multiply(taxPrice).subtract(calcDiscountAmount(rowIndex)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		}
		else {
			taxAndPriceAmount = calcAmount(rowIndex).add(calcTaxAmount(rowIndex));
		}
		return taxAndPriceAmount;
	}
	

	/**
	 * With hastax the amount is the tax-inclusive total minus tax. Without tax it is qty ×
	 * itemprice after the discount, e.g. qty 2, price 100: a 10 percent rate gives 180, a per-unit
	 * discount of 5 gives 2 × 95 = 190.
	 */
	private BigDecimal calcAmount(int rowIndex) {
		BigDecimal amount = BigDecimal.ZERO;
		if(isHasTax()) {
			amount = calcTaxAndPriceAmount(rowIndex).subtract(calcTaxAmount(rowIndex));
		}
		else {
			DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
			BigDecimal qty = BigDecimalUtil.getNullToZero(entry, "qty");
			BigDecimal itemPrice = BigDecimalUtil.getNullToZero(entry, "itemprice");
			BigDecimal discount = BigDecimalUtil.getNullToZero(entry, "discount");
			if(isDiscountRate(rowIndex)) {
				amount = qty.multiply(itemPrice)
						.multiply(BigDecimal.ONE.subtract(discount.divide(BigDecimal.valueOf(100))))
						.setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			}
			else {
				amount = qty.multiply(itemPrice.subtract(discount)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			}
		}
		return amount;
	}

	/**
	 * In non-tax mode, taxprice is first rebuilt from itemprice; the row amounts and then the
	 * header totals follow.
	 */
	private void priceChangedHandler(int rowIndex) {
		
		setTaxPriceByItemPrice(rowIndex);
		
		setDiscountAmount(rowIndex);
		setAmount(rowIndex);
		setTaxAmount(rowIndex);
		setTaxAndPriceAmount(rowIndex);
		calcSumAmounts();
	}
	
	private void setTaxPriceByItemPrice(int rowIndex) {
		if(!isHasTax()) {
			DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
			BigDecimal itemPrice = BigDecimalUtil.getNullToZero(entry, "itemprice");
			setItemPriceAndTaxPriceByItemPriceAccordingHasTax(rowIndex, itemPrice);
		}

	}
	
	/**
	 * Reads the row's current taxprice and passes it on, so that in tax mode itemprice is derived
	 * from it.
	 */
	private void setItemPriceByTaxPrice(int rowIndex) {
		DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
		BigDecimal taxPrice = BigDecimalUtil.getNullToZero(entry, "taxprice");		
		setItemPriceAndTaxPriceByTaxPriceAccordingHasTax(rowIndex, taxPrice);
	}
	
	/**
	 * The rate is rounded to the settle precision before use, e.g. 13 becomes 0.1300. Only in tax
	 * mode is itemprice rewritten, e.g. 113 / 1.13 = 100.0000.
	 */
	private void setItemPriceAndTaxPriceByTaxPriceAccordingHasTax(int index, BigDecimal taxPrice) {
		
		DynamicObject entry = getModel().getEntryEntity("itementry").get(index);
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		taxRate = taxRate.divide(BigDecimal.valueOf(100)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		setValue("taxprice", taxPrice, index);
		
		if(isHasTax()) {
			BigDecimal itemPrice = taxPrice.divide(BigDecimal.ONE.add(taxRate), getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			setValue("itemprice", itemPrice, index);
		}
	}
	
	
	/**
	 * Derives the tax-exclusive price from taxprice and the row rate at settle precision. It
	 * clears triggerChangeEvent first, so propertyChanged skips one event and the price change
	 * does not start another recalculation.
	 */
	private void calcPrice(int rowIndex) {
		DynamicObject entry = getModel().getEntryEntity(
				"itementry").get(rowIndex);
		BigDecimal taxPrice = BigDecimalUtil.getNullToZero(entry, "taxprice");
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		BigDecimal price = BigDecimalConstants.ZERO;
		if (taxPrice != null) {
			BigDecimal zero = BigDecimalConstants.ZERO;
			BigDecimal one = BigDecimalConstants.ONE;
			BigDecimal oneHundred = BigDecimalConstants.ONEHUNDRED;
			/*
			 * 不含税单价=含税单价/（1+税率）
			 */
			taxRate = taxRate == null ? zero : taxRate.divide(oneHundred, getSettlePrecisionWithDefault(4),
					RoundingMode.HALF_UP);
			price = taxPrice.divide(one.add(taxRate),
					getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		}
		triggerChangeEvent = false;
		this.setValue("itemprice", price, rowIndex);
	}

	/**
	 * Tax-inclusive price = itemprice × (1 + rate/100), rounded to settle precision, e.g. 100 at
	 * 13 percent gives 113.0000; the event flag is cleared as in calcPrice.
	 */
	private void calcTaxPrice(int rowIndex) {
		DynamicObject entry = getModel().getEntryEntity(
				"itementry").get(rowIndex);
		BigDecimal price = BigDecimalUtil.getNullToZero(entry, "itemprice");
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		BigDecimal taxPrice = null;
		if (price != null) {
			taxRate = taxRate == null ? BigDecimalConstants.ZERO : taxRate;
			BigDecimal oneHundred = BigDecimalConstants.ONEHUNDRED;
			/*
			 * 含税单价= 不含税单价*（1+税率）
			 */
			taxRate = taxRate.divide(oneHundred, getSettlePrecisionWithDefault(4),
					RoundingMode.HALF_UP);
			taxPrice = price.multiply(BigDecimalConstants.ONE.add(taxRate));
			taxPrice = taxPrice.setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		}
		triggerChangeEvent = false;
		this.setValue("taxprice", taxPrice, rowIndex);
	}
	
	private void setDiscountAmount(int rowIndex) {
		BigDecimal discountAmount = calcDiscountAmount(rowIndex);
		setValue("discountamount", discountAmount, rowIndex);
	}
	
	/**
	 * Discount type A is a percentage rate; any other value, including empty, is treated as a
	 * per-unit amount.
	 */
	private boolean isDiscountRate(int rowIndex) {
		DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
		String discountType = entry.getString("discounttype");
		if("A".equalsIgnoreCase(discountType)) {
			return true;
		}
		return false;
	}

	/**
	 * A rate discount is always taken on the tax-inclusive price, e.g. 50 × 2 × 0.10 = 10.0000. A
	 * per-unit discount is qty × discount in tax mode, and is grossed up by (1 + rate) without
	 * tax, e.g. 2 × 5 × 1.13 = 11.3000.
	 */
	private BigDecimal calcDiscountAmount(int rowIndex) {
		BigDecimal discountAmount = BigDecimal.ZERO;
		DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
		BigDecimal qty = BigDecimalUtil.getNullToZero(entry, "qty");
		BigDecimal taxPrice = BigDecimalUtil.getNullToZero(entry, "taxprice");
		BigDecimal discount = BigDecimalUtil.getNullToZero(entry, "discount");
		if(isDiscountRate(rowIndex)) {
			discountAmount = taxPrice.multiply(qty).multiply(discount.divide(BigDecimal.valueOf(100))).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		}
		else {
			if(isHasTax()) {
				discountAmount = qty.multiply(discount).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			}
			else {
				BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
				taxRate = taxRate.divide(BigDecimal.valueOf(100)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
				discountAmount = qty.multiply(discount).multiply(BigDecimal.ONE.add(taxRate)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			}
		}
		return discountAmount;
	}
	
	
	private void setAmount(int rowIndex) {
		BigDecimal amount = calcAmount(rowIndex);
		setValue("amount", amount, rowIndex);
	}
	
	
	private void setTaxAmount(int rowIndex) {
		BigDecimal taxAmount = calcTaxAmount(rowIndex);
		setValue("taxamount", taxAmount, rowIndex);
	}
	
	/**
	 * In tax mode tax is backed out of the inclusive total, e.g. 226 / 1.13 = 200.0000 × 0.1300 =
	 * 26.00000000; this product is not rescaled. Without tax it is amount × rate at settle
	 * precision.
	 */
	private BigDecimal calcTaxAmount(int rowIndex) {
		BigDecimal taxAmount = BigDecimal.ZERO;
		DynamicObject entry = getModel().getEntryEntity("itementry").get(rowIndex);
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		taxRate = taxRate.divide(BigDecimal.valueOf(100)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		
		if(isHasTax()) {
			taxAmount = calcTaxAndPriceAmount(rowIndex).divide(BigDecimal.ONE.add(taxRate), getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP).multiply(taxRate);
		}
		else {
			taxAmount = calcAmount(rowIndex).multiply(taxRate).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		}
		return taxAmount;
	}
	
	
	/**
	 * Sums the stored amountandtax, amount and taxamount of each non-present row into the three
	 * header totals; gift rows add nothing.
	 */
	private void calcSumAmounts() {
		BigDecimal taxAndPriceSum = BigDecimal.ZERO;
		BigDecimal amountSum = BigDecimal.ZERO;
		BigDecimal taxamountSum = BigDecimal.ZERO;
		DynamicObjectCollection itementry = getModel()
				.getEntryEntity("itementry");
		for (DynamicObject row : itementry) {
			// 赠品行不计入合计
			if(row.getBoolean("ispresent")) { 
				continue;
			}
			BigDecimal taxAndPrice = row.getBigDecimal("amountandtax");
			BigDecimal amount = row.getBigDecimal("amount");
			BigDecimal taxamount = row.getBigDecimal("taxamount");
			taxAndPriceSum = taxAndPriceSum.add(taxAndPrice);
			amountSum = amountSum.add(amount);
			taxamountSum = taxamountSum.add(taxamount);
		}
		this.setValue("totalamountandtax", taxAndPriceSum);
		this.setValue("totaltaxamount", taxamountSum);
		this.setValue("totalamount", amountSum);
	}
		
	/**
	 * Derives qty from the assist quantity, then re-prices the row only if its tax price still
	 * matches the list price.
	 */
	private void assistQtyChange(int index) {
		calcuNumByAssistQty(index);
		assistQtyResetPrice(index);
	}

	private void assistAttrChange(int index) {
		Object assistAttrValue = getValue("assistattr", index);

		// An emptied assist attribute falls back to the item's default attribute. Tax price and
		// rate are then zeroed so that resetPrice starts from the new attribute's price.
		if (assistAttrValue == null) {
			DynamicObject item = (DynamicObject) getValue("item", index);
			DynamicObject defaultAttr = ItemAttrUtil.getDefaultAttr(item
					.get("id"));
			setValue("assistattr", defaultAttr.get("id"), index);

		}
		setValue("taxprice", BigDecimal.ZERO, index, false);
		setValue("taxrate", BigDecimal.ZERO, index);
		resetPrice(index);
	}

	/**
	 * Recomputes base and assist quantities for the new qty and then the amounts; the price itself
	 * is not reloaded.
	 */
	private void qtyChange(int index) {
		resetByQtyUnit(index);
		priceChangedHandler(index);
	}

	private void unitChange(int index) {
		// Zeroing taxprice first lets setItemPriceAndTaxPriceByItemPriceAccordingHasTax refill it
		// in tax mode, since it only fills an empty tax price.
		setValue("taxprice", BigDecimal.ZERO, index, false);
		resetByQtyUnit(index);
		resetPrice(index);
		priceChangedHandler(index);
	}

	/**
	 * Needs an assist unit, otherwise it zeroes assistqty and stops. qty and baseqty are derived
	 * only when the item's conversion direction is FOR_EACH or FOR_MWASUREUNIT; for other
	 * directions they stay unchanged.
	 */
	private void calcuNumByAssistQty(int index) {
		DynamicObject item = (DynamicObject) getValue("item", index);
		Object itemId = item.get("id");
		DynamicObject assistUnit = (DynamicObject) getValue("assistunit", index);
		if (assistUnit == null) {
			setValue("assistqty", BigDecimal.ZERO, index);
			this.getView().showMessage(
					ResManager.loadKDString("请先录入商品的辅助计量单位！", "ReturnOrderReqEditPlugin_4",
							"drp-dpa-formplugin"));
			return;
		}
		DynamicObject unit = (DynamicObject) getValue("unit", index);
		BigDecimal assistQty = (BigDecimal) getValue("assistqty", index);
		String conversionfor = item.getString("conversionfor");
		UnitFormHandler unitFormHandler = getUnitFormHandler();

		if (ConversionDirection.FOR_EACH.getConversionFor().equals(
				conversionfor)
				|| ConversionDirection.FOR_MWASUREUNIT.getConversionFor()
						.equals(conversionfor)) {

			BigDecimal qty = unitFormHandler.getQtyFromAssistUnit(itemId,
					assistUnit.get("id"), assistQty, unit.get("id"));
			setValue("qty", qty, index);
			BigDecimal baseQty = unitFormHandler.getBaseQty(itemId, qty,
					unit.get("id"));
			setValue("baseqty", baseQty, index);
		}
	}

	/**
	 * Without an item qty is cleared; without a unit all three quantities are zeroed. Otherwise
	 * baseqty is converted from qty in the row unit, and assistqty from baseqty only for FOR_EACH
	 * or FOR_ASSISTUNIT items with an assist unit.
	 */
	private void resetByQtyUnit(int index) {
		DynamicObject itemValue = (DynamicObject) getValue("item", index);
		if (itemValue == null) {
			this.getView().showMessage(ResManager.loadKDString("请先填入商品", "ReturnOrderReqEditPlugin_5", "drp-dpa-formplugin", new Object[0])); 
			setValue("qty", null, index);
			return;
		}

		Object itemId = itemValue.get("id");
		DynamicObject unit = getEntryF7Value("itementry",
				"unit", index);
		if (unit == null) {
			setValue("qty", BigDecimal.ZERO, index);
			setValue("baseqty", BigDecimal.ZERO, index);
			setValue("assistqty", BigDecimal.ZERO, index);
			return;
		}
		UnitFormHandler unitFormHandler = getUnitFormHandler();
		BigDecimal qty = (BigDecimal) getValue("qty", index);
		// 处理基本计量单位
		DynamicObject assistunit = (DynamicObject) getValue("assistunit");
		BigDecimal baseQty = unitFormHandler.getBaseQty(itemId, qty,
				unit.get("id"));
		setValue("baseqty", baseQty, index);
		// 处理辅助计量单位
		if (StringUtils.isNotEmpty(assistunit)) {
			String conversionfor = itemValue.getString("conversionfor");
			if (ConversionDirection.FOR_EACH.getConversionFor().equals(
					conversionfor)
					|| ConversionDirection.FOR_ASSISTUNIT.getConversionFor()
							.equals(conversionfor)) {
				BigDecimal assistQty = unitFormHandler.getUnitQty(itemId,
						assistunit.get("id"), baseQty);
				setValue("assistqty", assistQty, index);
			}

		}
	}

	private void calcuPrice(int index) {
		BigDecimal qty = (BigDecimal) this.getValue("qty");
		BigDecimal amount = (BigDecimal) this.getValue("amount");
		if (qty != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal price = amount.divide(qty, getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			setValue("itemprice", price, index);
		}
	}

	/**
	 * Clears the derived columns, then either blanks the unit and quantity fields for an empty
	 * item, or loads defaults for the new one and re-prices the row.
	 */
	private void itemChange(int index) {
		clearColumnWhenItemChanged(index);
		DynamicObject itemValue = (DynamicObject) getValue("item", index);
		lockAssistAttrByItem(itemValue, index);
		if (itemValue == null) {// 商品为空
			setValue("assistattr", null, index);
			setValue("unit", null, index);
			setValue("baseunit", null, index);
			setValue("assistunit", null, index);
			setValue("assistqty", null, index);
			setValue("qty", null, index);
			setValue("baseqty", null, index);
			setValue("material", null, index);
			return;
		}
		Object itemId = itemValue.get("id");
		boolean hasattr = itemValue.getBoolean("hasattr");
		List<Object> assistAttrIds = new ArrayList<Object>();
		// For items with attributes, the first attribute value loaded for the item becomes the
		// default; if none exist, assistattr stays empty.
		if(hasattr){
			setEnable(index,"assistattr");  // 启用辅助属性
			DynamicObject[] assistAttrCollection = BusinessDataServiceHelper.load("mdr_item_attrvalue", "id", new QFilter("item", "=", itemId)
							.toArray());
			if (assistAttrCollection.length > 0) {
				for (DynamicObject assistAttr : assistAttrCollection) {
					assistAttrIds.add(assistAttr.get("id"));
				}
				// 赋辅助属性默认值
				DynamicObject defaultValue = BusinessDataServiceHelper.loadSingle(
						assistAttrIds.get(0),
						assistAttrCollection[0].getDynamicObjectType());
				this.getModel().setValue("assistattr", defaultValue, index);
			}
		}
		else{
			setUnEnable(index,"assistattr"); 
		}
		UnitFormHandler unitFormHandler = getUnitFormHandler();
		Object baseUnitId = unitFormHandler.getBaseUnitId(itemId);
		Object saleUnitId = unitFormHandler.getSaleUnitId(itemId);
		// The sale unit becomes the row unit and the base unit is stored beside it; assistqty can
		// be edited only when the item has an assist unit.
		this.getModel().setValue("unit", saleUnitId, index);
		this.getModel().setValue("baseunit", baseUnitId, index);
		Object assistId = unitFormHandler.getAssistUnitId(itemId);
		if (assistId != null) {
			setEnable(index, "assistqty");
			this.getModel().setValue("assistunit", assistId, index);
		} else {
			setUnEnable(index, "assistqty");
		}
		this.getModel().setValue("material", itemValue.get("material.id"), index);

		resetPrice(index);
	}
	
	/**
	 * Resets tax amount, attribute, total and tax price before new item data arrives, so no
	 * figures from the old item survive.
	 */
	private void clearColumnWhenItemChanged(int index) {
		this.setValue("taxamount", BigDecimal.ZERO, index, false);
		this.setValue("assistattr", null, index, false);
		this.setValue("amountandtax", BigDecimal.ZERO, index, false);
		this.setValue("taxprice", BigDecimal.ZERO, index, false);
		this.setValue("taxrate", BigDecimal.ZERO, index);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		int rowIndex = e.getRowDataEntities()[0].getRowIndex();
		switch (entryName) {
		case "itementry":
			setEntryDefaultValue(rowIndex);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies assistbilltype from the bill-type parameter for this form and bill type. The two
	 * sys005 types clear and lock the salesperson; any other type refills it and unlocks it. With
	 * no bill type nothing changes.
	 */
	protected void setBillParameter(){
		DynamicObject billType = (DynamicObject) getModel().getValue("billtype");
		String formid = getView().getFormShowParameter().getFormId();
		if(null != billType){
			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants(formid, billType.getLong("id"));
			DynamicObject assistbilltype = billTypeParam.getDynamicObject("assistbilltype");
			setValue("assistbilltype", assistbilltype);
			
			String billTypeNumber = billType.getString("number");
			if("mdr_returnorder_sys005".equalsIgnoreCase(billTypeNumber) || "mdr_returnorder_req_sys005".equalsIgnoreCase(billTypeNumber)) {
				setValue("saler", null, false);
				setUnEnable("saler");
			}
			else {
				setSaler();
				setEnable("saler");
			}
		}
	}
	
	/**
	 * The customer becomes the row's enquiry channel, and its paycustomer, when present, becomes
	 * the pay channel; with no customer the row keeps its values.
	 */
	private void setEntryDefaultValue(int rowIndex) {
		DynamicObject customer = getF7Value("customer");
		if(null != customer) {
			setValue("enquirychannel", customer, rowIndex);
			Object paycustomer = customer.get("paycustomer");
			if(null != paycustomer) {
				setValue("paychannel", paycustomer, rowIndex);
			}
		}
	}
	
	private int getEntryRowCount() {
		return getModel().getEntryEntity("itementry").getRowCount();
	}
	
	private void setAllEntryRowDefaultValue() {
		int entryRowCount = getEntryRowCount();
		for(int i = 0; i < entryRowCount; i++) {
			setEntryDefaultValue(i);
		}
	}
	
	/**
	 * Pay channels come from the common channel filter narrowed to function number 006.
	 */
	private QFilter getEntrySettleChannelFilter() {
		return getEntryChannelCommonFilter().and(new QFilter("customerfunctions.fbasedataid.number", "=", "006"));
	}
	
	/**
	 * Enquiry channels come from the common channel filter narrowed to function number 003.
	 */
	private QFilter getEntryRequiryChannelFilter() {
		return getEntryChannelCommonFilter().and(new QFilter("customerfunctions.fbasedataid.number", "=", "003"));
	}
	
	/**
	 * Matches customers whose parent is the chosen customer, or that share its legal customer;
	 * with no customer the filter 1 = 2 matches nothing.
	 */
	private QFilter getEntryChannelCommonFilter() {
		DynamicObject customer = getF7Value("customer");
		if(null != customer) {
			long legalCustomerId = customer.getLong("legalcustomer.id");
			return (new QFilter("parentcustomer", "=", customer.getPkValue()))
					.or(new QFilter("legalcustomer", "=", Long.valueOf(legalCustomerId)));
		}
		return new QFilter("1", "=", "2");
	}
	
	/**
	 * Returns the larger of the default and the currency's amount precision, e.g. default 4 with
	 * precision 2 gives 4, with precision 6 gives 6; with no currency the default is returned.
	 */
	protected final int getSettlePrecisionWithDefault(int defaultPrecision) {
		DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("currency");
		if (null != settleCurrency) {
			int amtPrecision = settleCurrency.getInt("amtprecision");
			if (amtPrecision > defaultPrecision) {
				defaultPrecision = amtPrecision;
			}
		}	
		return defaultPrecision;
	}
	
	/**
	 * Looks up the list price for owner, customer, item, unit, attribute and qty as of now. The
	 * price stays zero unless item and unit are set and the attribute validation passes; a missing
	 * attribute is sent as 0L.
	 */
	private BigDecimal getRealTimePrice(int index) {
		Object customerPk = getCustomerF7PKValue();
		Object ownerPk = getOwnerF7PKValue();
		Object itemPK = getEntryF7PKValue("itementry", "item", index);
		Object unitPK = getEntryF7PKValue("itementry", "unit", index);
		BigDecimal qty = this.getRowInfo("itementry", index).getBigDecimal("qty");
		Date date = new Date();
		DynamicObject assistAttr = this.getEntryF7Value(
				"itementry", "assistattr", index);
		BigDecimal itemPrice = BigDecimal.ZERO;
		Object assistAttrId = 0L;
		if (assistAttr != null) {
			assistAttrId = assistAttr.get("id");
		}

		if (itemPK != null && unitPK != null) {
			if (BizValidateUtils.itemAttrNullValidate(itemPK, assistAttr)) {
				itemPrice = PriceUtil.getItemPrice(ownerPk, customerPk, itemPK,
						unitPK, assistAttrId, qty, date);
			}
		}
		
		return itemPrice;
	}
	
	/**
	 * Writes the list price into the row as the tax-inclusive or tax-exclusive price according to
	 * hastax, then recomputes amounts and totals.
	 */
	private void resetPrice(int index) {
		BigDecimal itemPrice = getRealTimePrice(index);
		setItemPriceAndTaxPriceByItemPriceAccordingHasTax(index, itemPrice);
		priceChangedHandler(index);
	}

	/**
	 * Applies the new list price only when the stored taxprice equals price × (1 + rate) by
	 * compareTo, which ignores scale; any other tax price is left unchanged, with no
	 * recalculation.
	 */
	private void assistQtyResetPrice(int index) {
		BigDecimal itemPrice = getRealTimePrice(index);
		DynamicObject entry = getModel().getEntryEntity("itementry").get(index);
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		taxRate = taxRate.divide(BigDecimal.valueOf(100)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		
		BigDecimal tempTaxPrice = itemPrice.multiply(BigDecimal.ONE.add(taxRate));
		
		BigDecimal taxPrice = BigDecimalUtil.getNullToZero(entry, "taxprice");
		if(tempTaxPrice.compareTo(taxPrice) == 0) {
			this.setValue("itemprice", itemPrice, index);
			if(!isHasTax()){
				BigDecimal taxAndPrice = itemPrice.multiply(BigDecimal.ONE.add(taxRate)).
						 setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
				this.setValue("taxprice", taxAndPrice, index);
			}
			else{
				BigDecimal taxprice = BigDecimalUtil.getNullToZero(entry, "taxprice");
				if(BigDecimal.ZERO.compareTo(taxprice) == 0) {
					setValue("taxprice", itemPrice, index);
				}				
			}
			priceChangedHandler(index);
		}
	}
	
	/**
	 * Always stores itemprice. Without tax, taxprice becomes price × (1 + rate), e.g. 100 at 13
	 * percent gives 113.0000; in tax mode taxprice is filled with the same price only when it is
	 * still zero.
	 */
	private void setItemPriceAndTaxPriceByItemPriceAccordingHasTax(int index, BigDecimal itemPrice) {
		DynamicObject entry = getModel().getEntryEntity("itementry").get(index);
		BigDecimal taxRate = BigDecimalUtil.getNullToZero(entry, "taxrate");
		taxRate = taxRate.divide(BigDecimal.valueOf(100)).setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
		this.setValue("itemprice", itemPrice, index);
		if(!isHasTax()){  
			BigDecimal taxAndPrice = itemPrice.multiply(BigDecimal.ONE.add(taxRate)).
					 setScale(getSettlePrecisionWithDefault(4), RoundingMode.HALF_UP);
			this.setValue("taxprice", taxAndPrice, index);
		}
		else{
			BigDecimal taxprice = BigDecimalUtil.getNullToZero(entry, "taxprice");
			if(BigDecimal.ZERO.compareTo(taxprice) == 0) {
				setValue("taxprice", itemPrice, index);
			}
		}	
	}

	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		if(key.equals(INVALID)){
			FormOperate operate = (FormOperate) e.getSource();
			// 已确认过的操作不再弹出确认框
			RefObject<String> afterConfirm = new RefObject<>();
			if(!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)){
				String opMessage = OrderOperateLogHandler.getOpMessage(key);
				HashMap<String, Object> param = new HashMap<String, Object>();
				// A saved bill gets its own confirmation text in place of the generic message for
				// the operation.
				if(key.equals(INVALID) && Status.SAVED.toString().equals(this.getModel().getDataEntity().getString("billstatus"))){
					opMessage = ResManager.loadKDString("是否确认作废该申请单？", "ReturnOrderReqEditPlugin_6","drp-dpa-formplugin");
				}
				param.put("message", opMessage);
				param.put("remark",
						ResManager.loadKDString("作废原因", "ReturnOrderReqEditPlugin_7", "drp-dpa-formplugin", new Object[0])); 
				param.put("ismustinput", "true");
				this.showForm("mdr_operate_confirm", param, new CloseCallBack(
						this, INVALID), ShowType.Modal);
				// 点击操作后取消原操作，如果弹窗返回确认则重新调用之前的操作
				e.setCancel(true);
			}
		}			
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		
		if(!getOperationResult(e)){
			return;
		}
		
		switch (key) {
				// After validation the page is reloaded before the locking is reapplied, so the
				// locking reads the new status.
				case TO_VALID:
					reLoadPage();
					initBillPropertiesLockByBillStatus();
					break;
				case INVALID:  //作废
					getView().showSuccessNotification(ResManager.loadKDString("作废成功", "ReturnOrderReqEditPlugin_9","drp-dpa-formplugin"));
					initBillPropertiesLockByBillStatus();
					break;
				case DELETEENTRY:// 删除分录
					// Deleting rows changes the totals but not any remaining row, so only the
					// header sums are recomputed.
					calcSumAmounts();
					break;
				case MODIFY:// 变更
					checkAllEntryRowAssistAttrByItem();
					break;			
				case UNAUDIT:// 退回
					initBillPropertiesLockByBillStatus();
					reLoadPage();
					break;
				default:
					break;
			}
	}
	
	/**
	 * Loads at most one enabled salesperson relation for this owner and customer, default first.
	 * If none is found the current salesperson is left as it is.
	 */
	protected void setSaler(){
		this.getF7Value("saler");
		Object customerId = getCustomerF7PKValue();
		Object ownerId = getOwnerF7PKValue();
		// 默认取销售渠道的销售员，只取启用的，赋值第一个
		DynamicObject[] salers = BusinessDataServiceHelper.load("mdr_cust_saler_relation", "id,user", 
				new QFilter[]{	new QFilter("owner", "=", ownerId)
									.and("enable", "=", "1")
									.and("customer", "=", customerId)},
				"isdefault desc", 1);
		if(null != salers && salers.length>0 ) {			
			setValue("saler", salers[0].getDynamicObject("user"));
		}	
	}
	
	/**
	 * Reapplies the assistattr lock on every row from that row's own item.
	 */
	protected void checkAllEntryRowAssistAttrByItem(){
		DynamicObjectCollection entries = getModel().getEntryEntity("itementry");
		int size = entries.size();
		for(int i=0; i<size; i++){
			DynamicObject item = entries.get(i).getDynamicObject("item");
			lockAssistAttrByItem(item, i);
		}
	}
	
	/**
	 * Unlocks assistattr only when the item's hasattr value is Boolean.TRUE; a null item or any
	 * other value locks it.
	 */
	protected void lockAssistAttrByItem(DynamicObject itemValue, int index){
		if(null != itemValue &&  Boolean.TRUE.equals(itemValue.get(HAS_ATTR))){
			setEnable(index, "assistattr");
		}
		else{
			setUnEnable(index, "assistattr");
		}
	}
	
	protected void lockAssistAttrByItem(int index){
		Object item = this.getValue("item");
		if(item instanceof DynamicObject){
			DynamicObject itemValue = (DynamicObject) item;
			if(null != itemValue &&  Boolean.TRUE.equals(itemValue.get(HAS_ATTR))){
				setEnable(index, "assistattr");
			}
			else{
				setUnEnable(index, "assistattr");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Map<String, Object> param = (Map<String, Object>) e.getReturnData();
		if (null == param
				|| null == param.get("isconfirm")
				|| !"true".equals(param.get("isconfirm"))) {
			return;
		}
		String remark = (String) param.get("remark");

		this.setValue("invalidreason", remark);
		// 确认后重新调用作废操作，并标记已确认
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("afterconfirm", "true");
		this.getView().invokeOperation(INVALID, operateOption);
	}
	
	/**
	 * Clears the salesperson and calls clearTB on itementry, since both depend on the supply
	 * channel.
	 */
	public void clearOwner() {
		setValue("saler", null, true);
		clearTB("itementry");
	}
	
	/**
	 * Clearing owner first and then clearOwner leaves a header with no owner or salesperson, ready
	 * for the new customer's defaults.
	 */
	public void clearCustomer() {
		setValue("owner", null);
		clearOwner();
	}
	
}
