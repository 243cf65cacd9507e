/*
 * Backs the shopping-cart edit form, where a user views, edits, deletes and orders cart records
 * (mdr_shopping_cart) for one requesting channel (owner) and one supplying channel (customer).
 * initItemList rebuilds the grid from the stored cart rows of the current user and attaches
 * promotion text. propertyChanged reacts to quantity, unit-attribute and header edits: it keeps
 * base and assist quantities in step, checks order-batch rules through getOrderQuantityMsg, and
 * writes each row back through updateSelectItemList. Promotion results are kept in the page cache
 * under PROMOTIONKEY and reused while CUSTOMERKEY still matches the owner/customer pair. The
 * cached context is dropped when the pair changes and when the form closes.
 */
package kd.drp.dpa.formplugin.item;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.item.ConversionDirection;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;
import kd.drp.mdr.common.util.BizValidateUtils;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.common.util.OrderQuantityUtil;
import kd.drp.mdr.common.util.PriceUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.common.util.WebUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

public class ShoppingCartEditPlugin extends MdrFormPlugin implements SearchEnterListener, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Keys of the form's controls and fields, plus two page-cache keys; they must match the form
     * design and the mdr_shopping_cart entity.
     */
    public final static String TOOL_BARAP = "toolbarap";
    public final static String ITEM_LIST = "itemlist";
    public final static String CUSTOMER = "customer";
    public final static String OWNER = "owner";
    public final static String ITEM_CLASS = "itemclass";
    public final static String ITEM_BRAND = "itembrand";
    public final static String SEARCHAP = "searchap";
    public final static String GOTO_ITEM_PICK = "gotoitempick";
    public final static String GOTOORDER = "gotoorder";
    public final static String DELETE = "delete";
    public final static String REFRESH = "refresh";
    public final static String UNIT = "unit";
    public final static String ASSISTUNIT = "assistunit";
    public final static String ITEM = "item";
    public final static String ITEM_NAME = "itemname";
    public final static String QTY = "qty";
    public final static String ASSISTQTY = "assistqty";
    public final static String PRICE = "price";
    public final static String COUNT = "count";
    public final static String PICTURE = "picture";
    public final static String ITEMBRANDS = "itembrands";
    /**
     * Grid field that holds the primary key of the stored cart record behind each row;
     * updateSelectItemList and deleteItemCart use it to find that record.
     */
    public final static String CARTID = "cartid";
    /**
     * Page-cache key that stores "ownerId_customerId" for the pair whose promotions were last
     * matched.
     */
    public final static String CUSTOMERKEY = "customerkey";
    /**
     * Page-cache key that stores the random id under which the matched promotion context was
     * cached.
     */
    public final static String PROMOTIONKEY = "promotionkey";
    /**
     * Separates the readable message from the suggested quantity in the string returned by
     * getOrderQuantityMsg, for example "...message&12".
     */
    public final static String SPLITKEY = "&";

    /**
     * Hooks the toolbar, the item-name hyperlink in the grid, the search box, and F7 filtering for
     * the assist attribute, owner, customer, class and brand fields into this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BARAP);
        EntryGrid itemListGrid = getView().getControl(ITEM_LIST);
        itemListGrid.addHyperClickListener(this);
        Search search = getView().getControl(SEARCHAP);
        search.addEnterListener(this);
        this.addF7Listener(this, "assistattr", OWNER,CUSTOMER,ITEM_CLASS,ITEM_BRAND);
    }

    /**
     * Fills the header from the opener's customerId/ownerId parameters when both are given;
     * otherwise it takes the user's default owner and its first authorized customer. It then loads
     * the cart.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置要货渠道和供应渠道
        Object customer = this.getView().getFormShowParameter().getCustomParam("customerId");
        Object ownerId = this.getView().getFormShowParameter().getCustomParam("ownerId");
        // Both ids are needed together; if only one was passed, both are recomputed from the
        // defaults.
        if(customer != null && ownerId != null){
            this.setValue(OWNER, ownerId);
            this.setValue(CUSTOMER, customer);
        }else{
	        Object defaultOwnerid = UserUtil.getDefaultOwnerID();
	        this.setValue(OWNER, defaultOwnerid);
	        this.setDefaultCustomer();
        }
        this.initItemList(null);
    }

    // 设置默认的供货渠道
    private void setDefaultCustomer() {
        // Picks the first customer this owner may order from. If the list is empty, the customer
        // field keeps whatever value it had.
        Object owner = this.getF7PKValue(OWNER);
        if (owner == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未设置要货渠道，请先选择要货渠道","ShoppingCartEditPlugin_0", "drp-dpa-formplugin"));
        } else {
            List<Object> authOwnerIDs = CustomerUtil.getAuthOwnerIDs(owner); // 获取有权限的供货渠道
            // Authorized customers arrive in the order CustomerUtil returns them, so "first"
            // depends on that order.
            if (authOwnerIDs.toArray().length > 0) {
            	// 设置默认值为获取值中第一个
            	this.setValue(CUSTOMER, authOwnerIDs.toArray()[0]);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (GOTO_ITEM_PICK.equals(evt.getItemKey())) {
            showItemPick();
        }else if (GOTOORDER.equals(evt.getItemKey())) {
            goToOrder();
        } else if (DELETE.equals(evt.getItemKey())) {
            deleteItemCart();
        } else if (REFRESH.equals(evt.getItemKey())) {
            refreshList();
        }
    }

    // 刷新列表
    private void refreshList() {
        // Reloads the grid from storage with no extra search filter, so any pending search text is
        // dropped.
        this.initItemList(null);
    }
    // 删除明细
    private void deleteItemCart() {
        // Deletes the stored cart record of every selected row one at a time, then rebuilds the
        // grid so that row indices match storage again.
        IDataModel model = this.getModel();
        EntryGrid itemList = this.getControl(ITEM_LIST);
        int[] rows = itemList.getSelectRows();
        for (int row : rows) {
            Object cartId = model.getValue(CARTID, row);
            DynamicObject cartItem = BusinessDataServiceHelper.loadSingle(cartId, "mdr_shopping_cart");
            DeleteServiceHelper.delete(cartItem.getDataEntityType(),new Object[]{cartId});
        }
        this.refreshList();
    }
    // 调转商品挑选界面
    private void showItemPick() {
    	// Opens the item-picking page in a new main tab with the current channel pair; it stops
    	// with a tip if either channel is empty.
    	FormShowParameter parameter = new FormShowParameter();
    	Object customerId = this.getCustomerF7PKValue(); //获取供货渠道
		Object ownerId = this.getOwnerF7PKValue(); //获取要货渠道
		if(ownerId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置要货渠道，请先选择要货渠道再下单！", "ShoppingCartEditPlugin_1", "drp-dpa-formplugin"));
			return;
		}
		if(customerId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置供货渠道，请先选择供货渠道再下单！", "ShoppingCartEditPlugin_2", "drp-dpa-formplugin"));
			return;
		}
	    parameter.setCustomParam("customerId", customerId);
	    parameter.setCustomParam("ownerId", ownerId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mdr_item_pick");
        this.getView().showForm(parameter);
    }

    // 调转采购订单界面
    private void goToOrder() {
        // Opens a new purchase order with a list of cart record ids; the order form reads these
        // through the cartList parameter.
        Object customerId = this.getCustomerF7PKValue(); //获取供货渠道
        Object ownerId = this.getOwnerF7PKValue(); //获取要货渠道
        if(ownerId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置要货渠道，请先选择要货渠道再下单！", "ShoppingCartEditPlugin_1", "drp-dpa-formplugin"));
			return;
		}
		if(customerId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置供货渠道，请先选择供货渠道再下单！", "ShoppingCartEditPlugin_2", "drp-dpa-formplugin"));
			return;
		}
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("dpa_purorder");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("customerId", ownerId);
        parameter.setCustomParam("ownerId", customerId);
        List<Object> cartList = new ArrayList<Object>();
        IDataModel model = this.getModel();
        EntryGrid itemList = this.getControl(ITEM_LIST);
        // With rows selected, only those rows count; with none selected, every unordered cart
        // record of this user and channel pair is used.
        int[] rows = itemList.getSelectRows();
        if(rows.length > 0) {
            for (int row : rows) {
            	Object item = this.getModel().getValue(ITEM, row);
            	// Rows whose item is missing or disabled are skipped, so a selection made only of
            	// disabled items ends with a tip and no form.
            	if(item != null && ((DynamicObject)item).getBoolean("enable")) {
		            Object cartId = model.getValue(CARTID, row);
		            cartList.add(cartId);
            	}
            }
            if(cartList.size() == 0) {
            	this.getView().showTipNotification("请勾选没有失效的商品生成单据。");
            	return;
            }
        }else {
        	// The '0' value asks for records not yet flagged as purchasing, the same condition
        	// initItemList uses to fill the grid.
        	Map<Object, DynamicObject> cartCollection = this.getShoppingCartList(ownerId,customerId,'0');
    		if(cartCollection != null && cartCollection.size() > 0) {
    			for(DynamicObject cart : cartCollection.values()) {
    				DynamicObject item = cart.getDynamicObject(ITEM);
    				if(item != null && item.getBoolean("enable"))
    				  cartList.add(cart.get("id"));
    			}
    		}
    		if(cartList.size() == 0) {
            	this.getView().showTipNotification("购物车不存在有效的商品信息可以生成单据。");
            	return;
            }
        }
        if(cartList.size() > 0) {
            parameter.setCustomParam("cartList", cartList);
        }
        this.getView().showForm(parameter);
    }

    /**
     * Handles edits in the grid and the header. Quantity edits trigger recalculation, validation
     * and saving of the row; header edits reload the list.
     */
    @SuppressWarnings("incomplete-switch")
	public void propertyChanged(PropertyChangedArgs e) {

        // 判断当前属性是否触发main entry的change事件
        int index = getRowIndex(e);
        String key = e.getProperty().getName();
        // The inherited triggerChangeEvent guard is checked and then cleared before any work, so
        // change events raised by the setValue calls below return early while it stays false.
        if (!triggerChangeEvent) {
            return;
        }
        triggerChangeEvent = false;

        DynamicObject assistUnit = null;
        BigDecimal baseQty = null;
        BigDecimal assistQty = null;
        Object itemId = null;
        DynamicObject item = null;
        String conversionfor = null;
        switch (key) {
            // Editing the assist quantity converts it to the base quantity, but only for items
            // whose conversion direction is FOR_EACH or FOR_MWASUREUNIT. Other directions leave
            // the base quantity untouched and save nothing.
            case ASSISTQTY:
            	item = this.getEntryF7Value(ITEM_LIST, ITEM, index);
            	if(item == null)
            		throw new KDBizException(ResManager.loadKDString("商品不存在，请刷新后重试！", "ShoppingCartEditPlugin_3", "drp-dpa-formplugin"));
            	itemId = item.get("id");
            	conversionfor = item.getString("conversionfor");
                assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index); // 获取当前行辅助单位
                assistQty = (BigDecimal)this.getValue(ASSISTQTY, index); // 辅助数量
                if(ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor) || ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor)) {
                	 // Without an assist unit there is nothing to convert from, so the assist
                	 // quantity is reset to zero instead.
                	 if(assistUnit != null) {
                		baseQty = this.getUnitFormHandler().getBaseQty(itemId, assistQty, assistUnit.get("id"));
                	    this.setValue(QTY,baseQty,index); // 设置基本数量
                        this.updateSelectItemList(index);
                        this.checkOrderQuantity(index);
                    }else {
                    	this.setValue(ASSISTQTY,BigDecimal.ZERO,index); // 辅助数量清零
                    }
                }
                break;
            case QTY:
            	item = this.getEntryF7Value(ITEM_LIST, ITEM, index);
            	if(item == null)
            		throw new KDBizException(ResManager.loadKDString("商品不存在，请刷新后重试！", "ShoppingCartEditPlugin_3", "drp-dpa-formplugin"));
            	itemId = item.get("id");
            	conversionfor = item.getString("conversionfor");
                assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index); // 获取当前行辅助单位
                assistQty = (BigDecimal)this.getValue(ASSISTQTY, index); // 辅助数量
                baseQty = (BigDecimal)this.getValue(QTY, index); // 基本数量
                // Editing the base quantity recomputes the assist quantity only for FOR_EACH or
                // FOR_ASSISTUNIT items that have an assist unit. The row is checked and saved for
                // every direction.
                if(ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor) || ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
                	 if(assistUnit != null) {
                		 assistQty = this.getUnitFormHandler().getUnitQty(itemId, assistUnit.get("id"), baseQty);
                		 this.setValue(ASSISTQTY,assistQty,index); // 设置辅助数量
                    }
                }
                this.checkOrderQuantity(index);
                this.updateSelectItemList(index);
                break;
            case "assistattr":
            	// An item that requires an assist attribute rejects an empty one: the previous
            	// value is restored when there was one, and the edit fails with an exception.
            	itemId = this.getEntryF7PKValue(ITEM_LIST, ITEM, index);
            	DynamicObject assistattr = (DynamicObject)e.getChangeSet()[0].getNewValue();
            	if(BizValidateUtils.itemAttrNullValidate(itemId, assistattr)) {
            	    this.updateSelectItemList(index);
             	    this.checkOrderQuantity(index);
            	}else {
            		Object oldValue = e.getChangeSet()[0].getOldValue();
            		if(oldValue != null) {
            			this.setValue("assistattr", oldValue, index);
            		}
            		throw new KDBizException(ResManager.loadKDString("商品开启辅助属性，辅助属性不能为空！", "ShoppingCartEditPlugin_4", "drp-dpa-formplugin"));
            	}
            	break;
            // A new owner makes the old customer invalid, so the customer is cleared, the default
            // customer is chosen again, and the grid is reloaded.
            case OWNER:
            	this.setCustomerF7Value(null);
            	this.setDefaultCustomer();
                this.initItemList(null);
            	break;
            // Changing the customer, class or brand only changes the filter, so the list is simply
            // rebuilt.
            case CUSTOMER:
            case ITEM_CLASS:
            case ITEM_BRAND:
                this.initItemList(null);
                break;
        }
    }
    
    // 检查订货数量
    protected void checkOrderQuantity(int index) {
    	// Applies the order-batch rule to one row. A zero quantity skips the check, so clearing a
    	// row is always allowed.
    	BigDecimal qty = (BigDecimal)this.getValue(QTY, index);
    	// 数量为0不校验
    	if(BigDecimal.ZERO.compareTo(qty) == 0)
    		return;
    	String errorMsg = getOrderQuantityMsg(index);
    	if(!StringUtils.isEmpty(errorMsg)) { 
    		// The part after SPLITKEY is the suggested quantity, for example 12 from "...&12"; the
    		// part before it is the tip text.
    		BigDecimal entryqty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
    		errorMsg = errorMsg.split(SPLITKEY)[0];
    		// Under strong control the row quantity is replaced by the suggestion, the assist
    		// quantity is derived again from it, and the row is saved. Without it, the tip is only
    		// shown.
    		if(isOrderQuantityStrongControl()) {
    			this.getModel().setValue(QTY, entryqty, index);
    			DynamicObject assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index);
    			if (assistUnit != null) {
    				BigDecimal baseQty = (BigDecimal)this.getValue(QTY, index); // 基本数量
    				Object itemId = this.getEntryF7PKValue(ITEM_LIST, ITEM, index);
    				BigDecimal assistQty = this.getUnitFormHandler().getUnitQty(itemId, assistUnit.get("id"), baseQty);
    				this.setValue(ASSISTQTY,assistQty,index); // 设置辅助数量
    			}
    			this.updateSelectItemList(index);
	    	}
    		this.getView().showTipNotification(errorMsg);

    	}
    }

    /**
     * Returns false here, so this class only warns; being protected, a subclass can override it to
     * enforce the suggested quantity.
     */
    protected boolean isOrderQuantityStrongControl(){
		 return false;
    }
    //数量校验
    protected String getOrderQuantityMsg(int index) {
    	// Builds the batch-rule message for one row, prefixed with the 1-based row number. It
    	// returns an empty string when no rule applies or the quantity already fits.
    	int rowindex = index + 1;
    	// 错误提示语头
	 	final String errorHead = MessageFormat.format(ResManager.loadKDString("第{0}行商品已启用订货批量，订货数量需","ShoppingCartEditPlugin_19", "drp-dpa-formplugin"),rowindex);
    	Object owner = this.getCustomerF7PKValue();
		Object customer = this.getOwnerF7PKValue();
    	// 仓库控制
		Object warehouse = null;
		
    	Object item = this.getEntryF7PKValue(ITEM_LIST, ITEM, index);
        Object unit = this.getEntryF7PKValue(ITEM_LIST, UNIT, index);
        DynamicObject unitDy = this.getEntryF7Value(ITEM_LIST, UNIT, index);
	    // The unit name is shown in brackets after each number in the message; this needs the row
	    // to have a unit.
	    String unitTips = "(" + unitDy.getString("name") + ")";
        IPageCache pageCache = this.getPageCache();
        Object assistAttrId = this.getEntryF7PKValue(ITEM_LIST, "assistattr", index);
        // The warehouse is passed as null, so the rule lookup runs without a warehouse condition;
        // the page cache is handed over to OrderQuantityUtil.
        Map<String, BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(owner,customer, warehouse ,item,unit,assistAttrId,pageCache);
		if (orderQuantity == null)
			return "";
		// Example with minqty 10 and batch 4: entering 7 is raised to 10, and 10 = 2*4 remainder
		// 2, so the message names both rules and suggests (2+1)*4 = 12.
		boolean isLessThanMinQty = false;// 是否存在小于最小订货量
		boolean isAccordOrderQuantity = true;// 是否符合订货量
		DynamicObject rowInfo = this.getRowInfo(ITEM_LIST, index);
		BigDecimal entryqty = rowInfo.getBigDecimal(QTY);
		BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
		BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();
		StringBuffer errorMessage = new StringBuffer();// 提示语
		// 订货数量小于最小订货量
		if (entryqty.compareTo(minqty) < 0) {
			// Below the minimum, the minimum replaces the entered value for the multiple check
			// that follows. With batch 5 and minimum 10, entering 7 yields only the minimum
			// message and suggests 10.
			isLessThanMinQty = true;
			entryqty = minqty;
			errorMessage.append(ResManager.loadKDString("大于", "ShoppingCartEditPlugin_7", "drp-dpa-formplugin")).append(minqty.toPlainString())
					.append(unitTips).append('!');
		}
		// 按订货批量求整数倍和余数
		BigDecimal[] result = entryqty.divideAndRemainder(qty);
		// intpart is the whole number of batches in the quantity, and remainder is what is left
		// over; only a remainder above zero breaks the multiple rule.
		BigDecimal intpart = result[0];
		BigDecimal remainder = result[1];
		// 上面的逻辑，首先要保证订货量不能小于最少订货量，之后再去求倍数的余数，就可以保证订货量大于最小订货量，且不能为倍数提示语。
		if (remainder.compareTo(BigDecimal.ZERO) > 0) {// 余数不为零
			// Example: entering 13 with batch 4 gives 3 remainder 1, which breaks only the
			// multiple rule, so the suggestion is 16.
			isAccordOrderQuantity = false;
			//如果存在最小订货量错误先添加连接词
			if (isLessThanMinQty) {
			    errorMessage.append(ResManager.loadKDString("且", "ShoppingCartEditPlugin_8", "drp-dpa-formplugin"));
			}
			errorMessage.append(MessageFormat.format(ResManager.loadKDString("为{0}{1}的倍数！", "ShoppingCartEditPlugin_18", "drp-dpa-formplugin"), qty.toPlainString(), unitTips));
		}
		if (!StringUtils.isEmpty(errorMessage)) {// 有错误提示语
			if(!isAccordOrderQuantity){
				//计算建议值
				entryqty = (intpart.add(BigDecimal.ONE)).multiply(qty).stripTrailingZeros();
				// The suggestion is the next full batch above the quantity. It is stripped of
				// trailing zeros so it reads as "12" and not "12.00".
				errorMessage.append(ResManager.loadKDString("当前购买数量建议为", "ShoppingCartEditPlugin_11", "drp-dpa-formplugin")).append(entryqty);
			}
			StringBuilder str = new StringBuilder();
			// Result layout is head + message + "&" + suggested quantity; checkOrderQuantity
			// relies on exactly one SPLITKEY here.
			str.append(errorHead).append(errorMessage).append(SPLITKEY).append(entryqty);
			return str.toString();
		}
		return "";
    }
    
    // 更新购物车列表
    private void updateSelectItemList(int row) {
        // Recomputes the row price and amount, then stores the row. It updates the existing cart
        // record, deletes it when the quantity is not positive, or creates a new one when CARTID
        // finds nothing.
        IDataModel model = this.getModel();
        DynamicObject item = (DynamicObject) model.getValue(ITEM, row);
        BigDecimal qty = (BigDecimal) model.getValue(QTY, row);
        DynamicObject unit = (DynamicObject) model.getValue(UNIT, row);
        DynamicObject assistattr = (DynamicObject) model.getValue("assistattr", row);
        DynamicObject assistunit = (DynamicObject) model.getValue(ASSISTUNIT, row);
        // 0L stands for "no assist unit" in the price lookup.
        Object assistUnitId = 0L; 
        if(assistunit != null)
            assistUnitId = assistunit.get("id");
        BigDecimal assistQty = (BigDecimal)model.getValue(ASSISTQTY, row);
        
        // The price depends on the channel pair, item, unit, assist unit and quantity, so it is
        // fetched again on every quantity change.
        BigDecimal price = PriceUtil.getItemPrice(this.getCustomerF7PKValue(), this.getOwnerF7PKValue(), item.getPkValue(), unit.get("id"), assistUnitId, qty);
        BigDecimal count = BigDecimal.ZERO;
        // Example: qty 3 at price 2.50 gives count 7.50; if either value is missing the count
        // stays zero.
        if (qty != null && price != null) {
            count = qty.multiply(price);
        }
        model.setValue(COUNT, count, row);

        Object cartId = model.getValue(CARTID, row);
        Object customerId = this.getF7PKValue(CUSTOMER); // 供货渠道
        Object ownerId = this.getF7PKValue(OWNER);      // 要货渠道
        
        // These checks come after the count is written to the grid but before anything is stored,
        // so a missing channel blocks only the save.
        if(ownerId == null)
			throw new KDBizException(ResManager.loadKDString("未设置要货渠道，请先选择要货渠道", "ShoppingCartEditPlugin_0", "drp-dpa-formplugin"));
		if(customerId == null)
			throw new KDBizException(ResManager.loadKDString("未设置供货渠道，请先选择供货渠道", "ShoppingCartEditPlugin_12", "drp-dpa-formplugin"));
		BizValidateUtils.itemAttrValidate(item.get("id"),assistattr); // 辅助属性数据验证
        
        // Only the fields that are edited are loaded, keeping the later save to these columns plus
        // the id.
        String strFields = String.format("id,%s,%s,%s,%s,%s,%s", UNIT, QTY, "assistattr", ASSISTUNIT, "assistQty", PRICE);
        DynamicObject cartItem = BusinessDataServiceHelper.loadSingle("mdr_shopping_cart", strFields, (new QFilter("id", "=", cartId)).toArray());
        if(cartItem != null) {
        	if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
	            cartItem.set(UNIT, unit);
	            cartItem.set(QTY, qty);
	            cartItem.set("assistattr", assistattr);
	            cartItem.set(ASSISTUNIT, assistunit);
                cartItem.set("assistQty", assistQty);
	            cartItem.set(PRICE,price);
	            SaveServiceHelper.save(cartItem.getDynamicObjectType(), new Object[]{cartItem});
            } else {
                // A quantity of zero, a negative quantity or a null quantity removes the stored
                // record; the row keeps its old CARTID, so a later positive quantity creates a new
                // record.
                DeleteServiceHelper.delete(cartItem.getDataEntityType(),new Object[]{cartItem.getPkValue()});
            }
        }else {
        	// A new record is tied to both channels and the current user, with ispurchasing false
        	// so that initItemList and getShoppingCartList find it.
        	cartItem = BusinessDataServiceHelper.newDynamicObject("mdr_shopping_cart");
            cartItem.set(OWNER, ownerId);
            cartItem.set(ITEM, item);
            cartItem.set(QTY, qty);
            cartItem.set(UNIT, unit);
            cartItem.set(PRICE,price);
            cartItem.set(ASSISTUNIT, assistunit);
            cartItem.set("assistattr", assistattr);
            cartItem.set("assistQty", assistQty);
            cartItem.set("createdate", new Date());
            cartItem.set(CUSTOMER, customerId);
            cartItem.set("user", UserUtil.getUserID());
            cartItem.set("ispurchasing",false);
            SaveServiceHelper.save(cartItem.getDataEntityType(), new Object[]{cartItem});
            // The generated id goes back into the row so that later edits update this record
            // instead of inserting another one.
            model.setValue(CARTID, cartItem.get("id"), row);
        }
        model.setValue(PRICE, price, row);
    }

    // 初始化列表、 供货渠道和商品默认必填
    private void initItemList(QFilter filter) {
    	// Clears the grid first, so an early return for a missing channel leaves an empty list.
    	this.getModel().deleteEntryData(ITEM_LIST);
        Object customerId = this.getCustomerF7PKValue();
        Object ownerId = this.getOwnerF7PKValue();
		if(ownerId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置要货渠道，请先选择要货渠道!", "ShoppingCartEditPlugin_13", "drp-dpa-formplugin"));
			return;
		}
		if(customerId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置供货渠道，请先选择供货渠道!", "ShoppingCartEditPlugin_14", "drp-dpa-formplugin"));
			return;
		}
        IDataModel model = this.getModel();

       
        Object itemBrand = this.getF7PKValue(ITEM_BRAND);
        Object itemClass = this.getF7PKValue(ITEM_CLASS);

        // A search filter passed in is narrowed to this owner; either way the customer, the
        // current user and unordered records are added next.
        if (filter == null)
            filter = new QFilter("owner.id", "=", ownerId);
        else
            filter.and("owner.id", "=", ownerId);
            
        filter.and("customer.id", "=", customerId);
        filter.and("user.id", "=", UserUtil.getUserID());
   		// Brand filtering is done in the query, while class filtering happens later against item
   		// info.
   		filter.and("ispurchasing","=",'0');
        if (itemBrand != null) {
            filter.and("item.itembrands.fbasedataid", "=", itemBrand);
        }
        Set<UsablePromotionResult> promotioninfos = null;
        // Promotions are matched again only when the owner/customer pair differs from the cached
        // one; otherwise the cached context is read back by its id.
        String key = String.format("%s_%s",ownerId,customerId);
		String customerkey = this.getPageCache().get(CUSTOMERKEY);
		if(customerkey != null && key.compareTo(customerkey) == 0) {
			promotioninfos = PromotionServiceHelper.getUsablePromotionResult(this.getPageCache().get(PROMOTIONKEY));
		}else {
			// 清除旧的促销缓存
			PromotionServiceHelper.removePromotionContextFromCache(this.getPageCache().get(PROMOTIONKEY));
			// 重新匹配促销
			String cachekey = UUID.randomUUID().toString().replace("-", "");
	        // Each new match gets its own dash-free UUID as the cache key, and the previous
	        // context is removed just before, so only one context per page stays cached.
	        this.getPageCache().put(PROMOTIONKEY,cachekey);
			promotioninfos = PromotionServiceHelper.matchAndExecutePromotion(cachekey, customerId,ownerId, false, new String[]{"A"});
			this.getPageCache().put(CUSTOMERKEY, key);
		}
		// 获取购物车中商品信息
        String fileds = "id,item.id,unit,assistunit,assistattr,price,qty,assistqty,customer.id";
        // Returns without rows if the cart query yields null; the grid was already cleared above.
        Map<Object, DynamicObject> cartItemMap = BusinessDataServiceHelper.loadFromCache("mdr_shopping_cart", fileds,filter.toArray());
        if(cartItemMap == null)
			return;
        
		// Collects the distinct item ids in the cart so their item info can be loaded in one
		// query.
		Set<Object> itemIdSet = cartItemMap.values().stream().map(cart -> cart.get("item.id")).collect(Collectors.toSet());
		QFilter qFilter =new QFilter("id", "in", itemIdSet);
		// standardId stays 0 when a class is selected, because the class then comes from the
		// header and the standard is not needed.
		long standardId = 0L;
	 	if(itemClass != null) {
			QFilter classFilter = new QFilter("itemclassentity.goodsclasssid","=",itemClass);
			qFilter.and(classFilter);
		}else {
			// Without a class filter, the class standard in use is read from the
			// mdr_classstandardapply record with primary key 1.
			DynamicObject itemClassStandard = BusinessDataServiceHelper.loadSingle(1L,
					"mdr_classstandardapply");
			standardId = itemClassStandard.getLong("classstandardid_id");
		}
	 	
	 	Map<Object, DynamicObject> itemMap = BusinessDataServiceHelper.loadFromCache("mdr_item_info", "id,itemclassentity.goodsclasssid,itemclassentity.classstandardid", qFilter.toArray(), "");
	 	// i counts only rows actually added, so grid indices stay contiguous when cart records are
	 	// skipped.
	 	int i = 0;
	 	DynamicObjectCollection itemClassColl = null;
	 	DynamicObject itemClassObj = null;
	 	DynamicObject itemObj = null;
	 	Object itemId = null;
        for (DynamicObject cartItem : cartItemMap.values()) {
        	// 判断商品是否存在
        	itemId = cartItem.get("item.id");
        	// Cart records whose item is missing from itemMap are skipped; with a class selected
        	// this also removes items outside that class.
        	if(!itemMap.containsKey(itemId))
        		continue;
            model.createNewEntryRow(ITEM_LIST);
            model.setValue(CARTID,cartItem.get("id"),i);
            model.setValue(ITEM, itemId, i);
            
            itemObj = (DynamicObject)model.getValue(ITEM, i);
			if (itemObj != null) {
				DynamicObject dyItem = itemMap.get(itemId);
				if (dyItem != null) {
					// The item's class is shown from the selected class, or else from the item's
					// class entry under the standard found above; it stays null when no entry
					// matches.
					if (itemClass != null) {
						itemObj.set(ITEM_CLASS, this.getF7Value(ITEM_CLASS));
					} else {
						itemClassColl = dyItem.getDynamicObjectCollection("itemclassentity");
						itemClassObj = null;
						if (!CommonUtils.isNull(itemClassColl)) {
							for (DynamicObject itemClassEntry : itemClassColl) {
								if (standardId == itemClassEntry.getLong("classstandardid_id")) {
									itemClassObj = itemClassEntry.getDynamicObject("goodsclasssid");
									break;
								}
							}
						}
						itemObj.set(ITEM_CLASS, itemClassObj);
					}
				}
			}
			
            model.setValue(UNIT, cartItem.get(UNIT), i);  
            Object assistattr = cartItem.get("assistattr");
			model.setValue("assistattr", assistattr,i);

			BigDecimal qty = (BigDecimal)cartItem.get(QTY);
			model.setValue(QTY, qty, i);

            BigDecimal price = (BigDecimal)cartItem.get(PRICE);
            model.setValue(PRICE, price, i);
            model.setValue(COUNT, qty.multiply(price), i);
            
            DynamicObject assistunit = cartItem.getDynamicObject(ASSISTUNIT);
            if(assistunit != null) {
            	model.setValue(ASSISTUNIT, assistunit, i);
            	BigDecimal assistqty = (BigDecimal)cartItem.get(ASSISTQTY);
    			model.setValue(ASSISTQTY, assistqty,i);
            }else {
            	// Rows without an assist unit get their assist quantity locked so it cannot be
            	// typed in.
            	setUnEnable(i, new String[]{ASSISTQTY});
            }
            // The local filter is reused only for this single item-info lookup; the cart query
            // that used it has already run.
            filter = new QFilter("id", "=", cartItem.getDynamicObject(ITEM).get("id"));
            DynamicObject itemInfo = BusinessDataServiceHelper.loadSingleFromCache("mdr_item_info", filter.toArray());
            model.setValue(PICTURE, itemInfo.get("thumbnail"), i);
            DynamicObjectCollection itembrandRs = itemInfo.getDynamicObjectCollection("itemBrands");
            // Brand names are joined with a full-width comma for display in one text field.
            StringBuilder itembrandsStr = new StringBuilder();
            for (Iterator<DynamicObject> it = itembrandRs.iterator(); it.hasNext();) {
                DynamicObject itembrandR = it.next();
                if (itembrandR.getDynamicObject("fbasedataid") != null) {
                    itembrandsStr.append(itembrandR.getDynamicObject("fbasedataid").get("name"));
                    if (it.hasNext())
                        itembrandsStr.append('，');
                }
            }
            model.setValue(ITEMBRANDS,itembrandsStr, i);
            // Promotion text is looked up by item id only, against the set matched for the current
            // channel pair.
            model.setValue("promotiondetatils", getPromotionDetatils(new DetailItemInfo(itemId,0L,0L),promotioninfos),i);
            i++;
        }
    }
    
    /**
     * Returns one line per promotion whose item range contains this item, as "name：start-end"; it
     * returns an empty string when there are no promotions.
     */
    private String getPromotionDetatils(DetailItemInfo iteminfo,Set<UsablePromotionResult> promotioninfos) {
    	if(promotioninfos == null)
    		return "";
    	StringBuilder stringBuilder = new StringBuilder();
    	Set<DetailItemInfo> itemranges = null;
    	// Dates are shown as year/month/day, for example 2/3 of a year as "yyyy/MM/dd".
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    	int i = 0;
    	// Promotions without an item range are skipped; in each remaining one only the first
    	// matching range entry counts.
    	for(UsablePromotionResult usablePromotionResult : promotioninfos) {
    		itemranges = usablePromotionResult.getItemRanges();
    		if(itemranges == null) //促销没有商品区间则跳过
    			continue;
    		for(DetailItemInfo detailItemInfo : itemranges) {
    			// Item ids are compared as strings, so the same id as Long and as String still
    			// matches.
    			if(detailItemInfo.getItemid().toString().compareTo(iteminfo.getItemid().toString()) == 0) {
    				// At most three promotions are listed; every further matching promotion adds
    				// "..." in place of a line.
    				if(i > 2) {
    					stringBuilder.append("...");
    					break;
    				}else {
    					stringBuilder.append(String.format("%s：", usablePromotionResult.getName()));
    					stringBuilder.append(String.format("%s-%s\n",simpleDateFormat.format(usablePromotionResult.getstarttime()),simpleDateFormat.format(usablePromotionResult.getendtime())));       					
    					i ++;
    				}
    				break;
    			}
    		}
    	}
    	return stringBuilder.toString();
    }
    
    // 商品查询
    public void search(SearchEnterEvent event) {
        // Only the search box registered as SEARCHAP triggers a search.
        Search search = (Search) event.getSource();
        if (SEARCHAP.equals(search.getKey())) {
            String searchText = event.getText();
            this.doSearch(searchText);
        }
    }
    private void doSearch(String searchText) {
        // Matches the text anywhere in the item name, number or search key; initItemList then adds
        // the channel, user and purchasing conditions.
        QFilter filter = (new QFilter("item.name", "like", "%" + searchText + "%")).or("item.number", "like", "%" + searchText + "%").or("item.searchkey", "like", "%" + searchText + "%");
        this.initItemList(filter);
    }
    // 跳转商品详情
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // Clicking an item name opens the item detail page in a new tab; rows without an item do
        // nothing.
        if (ITEM_NAME.equals(args.getFieldName())) {
            int row = args.getRowIndex();
            DynamicObject item = (DynamicObject) this.getModel().getValue(ITEM, row);
            if (item != null) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("mdr_item_detail");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParam("itemId", item.getPkValue());
                this.getView().showForm(parameter);
            }
        }
    }

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		// Drops the promotion context cached for this page so it does not outlive the form.
		PromotionServiceHelper.removePromotionContextFromCache(this.getPageCache().get(PROMOTIONKEY));
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Narrows F7 selection lists by field, using the current header and grid values.
		String key = evt.getProperty().getName();
    	int row = evt.getRow();
    	switch (key) {
            case "assistattr":
            	// Assist attributes depend on the row's item, so the picker is cancelled with a
            	// tip when the row has none.
            	Object itemId = this.getEntryF7PKValue(ITEM_LIST, ITEM, row);
            	if(itemId == null) {
            		this.getView().showTipNotification(ResManager.loadKDString("未找到商品，请刷新列表后重试！","ShoppingCartEditPlugin_15", "drp-dpa-formplugin"));
            		evt.setCancel(true);
            		return;
            	}
            	F7Utils.addF7Filter(evt, ItemAttrUtil.getAttrFilter(itemId));
            	break;
            case OWNER:
            	// Owners are limited to those the current user is allowed to use.
            	F7Utils.addF7Filter(evt, UserUtil.getOwnerIdsQFilter("id"));
            	break;
            case CUSTOMER:
            	// Customers are limited to those authorized for the chosen owner; with no owner
            	// set the picker fails with an exception.
            	Object owner = this.getF7PKValue(OWNER);
        		if (owner == null) {
        			throw new KDBizException(ResManager.loadKDString("未设置要货渠道，请先选择要货渠道","ShoppingCartEditPlugin_0", "drp-dpa-formplugin"));
        		} else {
        			List<Object> authOwnerIDs = CustomerUtil.getAuthOwnerIDs(owner); // 获取有权限的供货渠道
        			F7Utils.addF7Filter(evt,WebUtil.getIdQFilter(authOwnerIDs)); // 设置过滤条件-供货渠道
        		}
        		break;
        	case ITEM_CLASS:
        		// 获取当前应用的分类标准
				DynamicObject itemClassStandard = BusinessDataServiceHelper.loadSingle(1L, "mdr_classstandardapply");
				long standardId = itemClassStandard.getLong("classstandardid_id");
				// The class picker receives the standard in use, both as the groupStandard
				// parameter and as a list filter on standard.
				ListShowParameter formShowParameter = evt.getFormShowParameter();

				//列表自定义参数
				formShowParameter.setCustomParam("groupStandard", standardId);

				QFilter itemStandardFilter = new QFilter("standard", "=", standardId);

				formShowParameter.getListFilterParameter().getQFilters().add(itemStandardFilter);
        		break;
        	case ITEM_BRAND:
        		DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity(ITEM_LIST);
        		// Brands are limited to those of items now in the grid; with an empty grid no
        		// brand filter is added.
        		if(entryColl != null && entryColl.size() > 0) {
        			Set<Long> itemIdSet = entryColl.stream().map(entryDynObj -> entryDynObj.getLong("item_id")).collect(Collectors.toSet());
            		QFilter itemIdFilter = new QFilter("id","in",itemIdSet);
            		DynamicObject[] itemInfoDynObjs = BusinessDataServiceHelper.load("mdr_item_info",
    				    	"itembrands", new QFilter[]{itemIdFilter});
            		Set<Long> itemBrandIdSet = new HashSet<>();
            		Set<DynamicObject> itemBrandSet = new HashSet<>();
    				if(itemInfoDynObjs != null && itemInfoDynObjs.length > 0) {
    					for(DynamicObject itemInfoDynObj : itemInfoDynObjs) {
    						itemBrandSet.addAll(itemInfoDynObj.getDynamicObjectCollection("itembrands"));
    					}
    					itemBrandIdSet = itemBrandSet.stream().map(itemBrandDynObj -> itemBrandDynObj.getLong("fbasedataid_id")).collect(Collectors.toSet());
    				}
        			// If the listed items have no brands, the filter uses an empty id set.
        			QFilter filter = new QFilter("id","in",itemBrandIdSet.toArray());
        			F7Utils.addF7Filter(evt, filter);
        		}
        		break;
        	case UNIT:
        		break;
         }
	}
	
	/**
     * @Description 获取有效的购物车数据
     */
    public static Map<Object, DynamicObject> getShoppingCartList(Object ownerId,Object customerId,Object ispurchasing) {
        // Returns this user's cart records for one owner/customer pair and purchasing flag, keyed
        // by primary key; goToOrder passes '0' for records not yet being ordered.
        QFilter filter = new QFilter("owner.id", "=", ownerId);
        filter.and("customer.id", "=", customerId);
        filter.and("user.id", "=", UserUtil.getUserID());
        filter.and("ispurchasing","=",ispurchasing);
        return BusinessDataServiceHelper.loadFromCache("mdr_shopping_cart", "id,item.id,unit,unit.id,assistattr,assistattr.id,qty,assistqty,customer.id", filter.toArray());
    }
}
