/*
 * Drives an item-picking page that lists on-sale items the chosen ordering channel (owner) may
 * sell to the chosen sales channel (customer), up to 20 rows per page, and copies each row
 * quantity into the current user's mdr_shopping_cart records. afterCreateNewData and changes of
 * owner, customer, class or brand rebuild the grid through initItemList, which also matches
 * promotions and seeds quantities from the cart. Row edits go through propertyChanged, which
 * converts between base and assist units. updateSelectItemList then saves or deletes the cart
 * line, and checkOrderQuantity applies order batch rules. Page number, total count and the
 * promotion cache key live in the page cache.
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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.item.ConversionDirection;
import kd.drp.mdr.common.itemcontrol.ItemSaleControlUtil;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;
import kd.drp.mdr.common.util.BizValidateUtils;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.common.util.OrderQuantityUtil;
import kd.drp.mdr.common.util.PriceUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.common.util.WebUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;
import kd.drp.mdr.formplugin.formhandler.UnitFormHandler;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * Description: 商品选择页面表单插件
 */
public class ItemPickEditPlugin extends MdrFormPlugin implements SearchEnterListener, HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Keys of the two toolbars that registerListener binds to itemClick.
     */
    public static final String TOOL_BARAP = "toolbarap";
    public static final String ADVCONTOOLBARAP = "advcontoolbarap";
    /**
     * Key of the entry grid that holds one row per listed item; the row fields such as unit, qty,
     * assistqty and price are read from it.
     */
    public static final String ITEM_LIST = "itemlist";
    // 销售渠道
    public static final String CUSTOMER = "customer";
    // 订货渠道
    public static final String OWNER = "owner";
    // 商品类别
    public static final String ITEM_CLASS = "itemclass";
    // 品牌
    public static final String ITEM_BRAND = "itembrand";
    public static final String SEARCHAP = "searchap";
    public static final String SHOPPINGCART = "shoppingcart";
    public static final String GOTOORDER = "gotoorder";
    public static final String REFRESH = "refresh";
    public static final String UNIT = "unit";
    public static final String ASSISTUNIT = "assistunit";
    public static final String ITEM = "item";
    public static final String ITEM_NAME = "itemname";
    public static final String QTY = "qty";
    public static final String ASSISTQTY = "assistqty";
    public static final String PRICE = "price";
    public static final String COUNT = "count";
    public static final String PICTURE = "picture";
    public static final String ITEMBRANDS = "itembrands";
    public static final String GROSSWEIGHT = "grossweight";
    public static final String WEIGHTUNIT = "weightunit";
    // 辅助属性
    public static final String ASSIST_ATTR = "assistattr";

    // 分页
    public static final String PAGE_HOME = "page_home";
    public static final String PAGE_BEFORE = "page_before";
    public static final String PAGE_NEXT = "page_next";
    public static final String PAGE_END = "page_end";
    /**
     * PAGE_PAGE and PAGE hold the same key, as do PAGE_SIZE and PAGESIZE, so either name reads the
     * same cached value.
     */
    public static final String PAGE_PAGE = "page_page";
    // 每页数量
    public static final String PAGE_SIZE = "page_size";
    // 当前页数
    public static final String PAGE = "page_page";
    // 总数量
    public static final String CONUT = "page_conut";
    // 每页数量
    public static final String PAGESIZE = "page_size";
    /**
     * Page cache keys: CUSTOMERKEY stores the owner_customer pair that promotions were last
     * matched for, and PROMOTIONKEY the cache key of that promotion context.
     */
    public static final String CUSTOMERKEY ="customerkey";
    public static final String PROMOTIONKEY ="promotionkey";
    /**
     * Separates the message text from the suggested quantity in the string getOrderQuantityMsg
     * returns, e.g. "message&12".
     */
    public static final String SPLITKEY ="&";

    /**
     * Binds toolbar clicks, the item-name hyperlink in the grid, the search box's Enter key and
     * the F7 pickers of six fields to the handlers in this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {TOOL_BARAP,ADVCONTOOLBARAP});
        EntryGrid itemListGrid = this.getControl(ITEM_LIST);
        itemListGrid.addHyperClickListener(this);
        Search search = this.getControl(SEARCHAP);
        search.addEnterListener(this);
        this.addF7Listener(this, new String[] {OWNER, CUSTOMER, ITEM_CLASS, ITEM_BRAND, ASSIST_ATTR, UNIT});
    }

    /**
     * The ownerId and customerId passed by the opener are used only when both are present.
     * Otherwise the user's default owner and its first authorized customer are set. The initial
     * load's CheckResult is ignored, so a missing owner or customer just leaves the grid empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object customer = this.getView().getFormShowParameter().getCustomParam("customerId");
        Object ownerId = this.getView().getFormShowParameter().getCustomParam("ownerId");
        if (customer != null && ownerId != null) {
            this.setValue(OWNER, ownerId);
            this.setValue(CUSTOMER, customer);
        } else {
            Object defaultOwnerid = UserUtil.getDefaultOwnerID();
            this.setValue(OWNER,defaultOwnerid);
            // 设置默认渠道
            setDefaultCustomer();
        }
        // 初始化数据
        initItemList(null);
    }

    /**
     * Takes the first id CustomerUtil.getAuthOwnerIDs returns for the current owner as the sales
     * channel. With no owner it shows a tip and changes nothing. With an empty list the customer
     * keeps its current value.
     */
    private void setDefaultCustomer() {
        Object owner = getF7PKValue(OWNER);
        if (owner == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未设置订货渠道，请先选择订货渠道。", "ItemPickEditPlugin_36", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        // 获取订货渠道组织范围 并获取第一个销售渠道
        List<Object> authOwnerIDs = CustomerUtil.getAuthOwnerIDs(owner);
        if(authOwnerIDs.size()>0){
            this.setValue(CUSTOMER, authOwnerIDs.get(0));
        }

    }

    /**
     * Paging buttons only change the page cached under PAGE_PAGE and reload. Previous stops at
     * page 1 and next stops at getMaxPage, e.g. with 45 items and page size 20, next goes 1→2→3
     * and then does nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (SHOPPINGCART.equals(evt.getItemKey())) {
            // 显示购物车
            showShoppingCart();
        } else if (GOTOORDER.equals(evt.getItemKey())) {
            // 去下单
            goToOrder();
        } else if (REFRESH.equals(evt.getItemKey())) {
            refreshList();
        }else if (PAGE_HOME.equals(evt.getItemKey())) {
            setPage(1);
            refreshList();
        } else if (PAGE_BEFORE.equals(evt.getItemKey())) {
            int page = getPage();
            if(page>1){
                setPage(page -1);
                refreshList();
            }
        } else if (PAGE_NEXT.equals(evt.getItemKey())) {
            int page = getPage();
            int maxPage = getMaxPage();
            if((page+1)<=maxPage){
                setPage(page +1);
                refreshList();
            }
        } else if (PAGE_END.equals(evt.getItemKey())) {
            // Integer.equals compares values, so the button returns when the last page is already
            // shown instead of reloading it.
            if(getPage().equals(getMaxPage())){
                return;
            }
            setPage(getMaxPage());
            refreshList();
        }
    }

    /**
     * Reloads the current page with no search filter and shows the failure text, e.g. when owner
     * or customer is unset.
     */
    private void refreshList(){
        CheckResult re =initItemList(null);
        if(!re.isSuccess()){
            getView().showMessage(re.getMsg());
        }
    }

    /**
     * Opens the cart list in a new main tab for the selected owner and customer. Both must be set,
     * and owner is checked first.
     */
    private void showShoppingCart() {
        FormShowParameter parameter = new FormShowParameter();
        // 获取销售渠道
        Object customerId = getCustomerF7PKValue();
        // 获取订货渠道
        Object ownerId = getOwnerF7PKValue();
        if (ownerId == null) {
            getView().showTipNotification(ResManager.loadKDString("未设置订货渠道，请先选择订货渠道再查看购物车。", "ItemPickEditPlugin_37", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        if (customerId == null) {
            getView().showTipNotification(ResManager.loadKDString("未设置销售渠道，请先选择销售渠道再查看购物车。", "ItemPickEditPlugin_38", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        if (customerId != null) {
            parameter.setCustomParam("customerId", customerId);
            parameter.setCustomParam("ownerId", ownerId);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("mdr_shopping_cart_list");
        this.getView().showForm(parameter);
    }

    /**
     * Opens a new purchase order in a new tab, seeded with the ids of qualifying cart lines. If no
     * line qualifies, it only shows a tip.
     */
    private void goToOrder() {
        Object customerId = getCustomerF7PKValue();
        Object ownerId = getOwnerF7PKValue();
        if (ownerId == null) {
            getView().showTipNotification(ResManager.loadKDString("未设置订货渠道，请先选择订货渠道再下单。", "ItemPickEditPlugin_39", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        if (customerId == null) {
            getView().showTipNotification(ResManager.loadKDString("未设置销售渠道，请先选择销售渠道再下单。", "ItemPickEditPlugin_40", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("dpa_purorder");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("customerId", ownerId);
        parameter.setCustomParam("ownerId", customerId);
        List<Object> cartList = new ArrayList<>();
        // Cart lines are filtered on ispurchasing with '0', the same value the other callers pass.
        // Lines with a null or disabled item are left out of cartList.
        Map<Object, DynamicObject> cartCollection = getShoppingCartList(ownerId, customerId, '0');
        if (cartCollection != null && cartCollection.size() > 0) {
            for (DynamicObject cart : cartCollection.values()) {
                DynamicObject item = cart.getDynamicObject(ITEM);
                if(item != null && item.getBoolean("enable")) {
                    cartList.add(cart.get("id"));
                }
            }
        }
        if (cartList.size() > 0) {
            parameter.setCustomParam("cartList", cartList);
            this.getView().showForm(parameter);
        }else{
            getView().showTipNotification("购物车中没有商品或商品已失效。");
        }
    }

    /**
     * Handles edits of a grid row and of the header filters. The row index is read before the
     * guard, and when triggerChangeEvent is false the event returns at once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 当前正在改变的商品行
        int index = getRowIndex(e);
        String key = e.getProperty().getName();
        if (!triggerChangeEvent) {
            return;
        }
        // Cleared before any setValue below, so the events those writes raise return at the guard.
        // Only the CUSTOMER, ITEM_CLASS, ITEM_BRAND and default paths set it back here.
        triggerChangeEvent = false;
        // 商品单位
        DynamicObject unit = null;
        // 辅单位
        DynamicObject assistUnit = null;
        // 商品单位数量
        BigDecimal baseQty = null;
        // 辅单位数量
        BigDecimal assistQty = null;
        // 商品
        DynamicObject item = null;
        Object itemId = null;
        String conversionfor = null;
        switch (key) {
            case QTY:
                // 获取商品信息
                item = this.getEntryF7Value(ITEM_LIST, ITEM, index);
                if (item == null) {
                    throw new KDBizException(ResManager.loadKDString("商品不存在，请刷新后重试。", "ItemPickEditPlugin_41", "drp-dpa-formplugin", new Object[0]));
                }
                // 单位换算方向
                itemId = item.get("id");
                conversionfor = item.getString("conversionfor");
                assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index);
                unit = this.getEntryF7Value(ITEM_LIST, UNIT, index);
                assistQty = (BigDecimal) this.getValue(ASSISTQTY, index);
                baseQty = (BigDecimal) this.getValue(QTY, index);
                // For conversion modes other than FOR_EACH and FOR_ASSISTUNIT, a base-quantity
                // edit does not drive the assist quantity, and both values are written back as
                // they are.
                if (!ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
                        && !ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
                    this.setValue(ASSISTQTY, assistQty, index);
                    this.setValue(QTY, baseQty, index);
                } else {
                    // Only a row with an assist unit gets an assist quantity converted from the
                    // base quantity by getUnitQty; otherwise the assist quantity stays as entered.
                    if (assistUnit != null) {
                        // 自动计算辅助数量
                        assistQty = getUnitFormHandler().getUnitQty(itemId, unit.get("id"), assistUnit.get("id"),
                                baseQty);
                        this.setValue(ASSISTQTY, assistQty, index);
                    }
                }
                // 更新选购商品列表
                updateSelectItemList(index);
                // 判断是否符合订货数量
                checkOrderQuantity(index);
                break;
            case ASSISTQTY:
                // 获取商品信息
                item = this.getEntryF7Value(ITEM_LIST, ITEM, index);
                if (item == null) {
                    throw new KDBizException(ResManager.loadKDString("商品不存在，请刷新后重试。", "ItemPickEditPlugin_41", "drp-dpa-formplugin", new Object[0]));
                }
                itemId = item.get("id");
                // 单位换算方向
                conversionfor = item.getString("conversionfor");
                assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index);
                unit = this.getEntryF7Value(ITEM_LIST, UNIT, index);
                assistQty = (BigDecimal) this.getValue(ASSISTQTY, index);
                baseQty = (BigDecimal) this.getValue(QTY, index);
                // Assist-quantity edits drive the base quantity only for FOR_EACH and
                // FOR_MWASUREUNIT. Other modes keep both values as they are.
                if (!ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
                        && !ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor)) {
                    this.setValue(ASSISTQTY, assistQty, index);
                    this.setValue(QTY, baseQty, index);
                } else {
                    // With no assist unit there is nothing to convert from, so the typed assist
                    // quantity is forced back to zero.
                    if (assistUnit != null) {
                        // 计算商品基本数量
                        assistQty = (BigDecimal) this.getValue(ASSISTQTY, index);
                        baseQty = getUnitFormHandler().getUnitQty(itemId, assistUnit.get("id"), unit.get("id"),
                                assistQty);
                        this.setValue(QTY, baseQty, index);
                    }else{
                        this.setValue(ASSISTQTY, BigDecimal.ZERO, index);
                    }
                }
                // 更新选购商品列表
                updateSelectItemList(index);
                // 判断是否符合订货数量
                checkOrderQuantity(index);
                break;
            case ASSIST_ATTR:
                // 获取商品信息
                item = this.getEntryF7Value(ITEM_LIST, ITEM, index);
                if (item == null) {
                    throw new KDBizException(ResManager.loadKDString("商品不存在，请刷新后重试。", "ItemPickEditPlugin_41", "drp-dpa-formplugin", new Object[0]));
                }
                itemId = item.get("id");
                // 单位换算方向
                conversionfor = item.getString("conversionfor");
                // The first change-set entry carries the new attribute. If
                // BizValidateUtils.itemAttrNullValidate rejects it, the previous value is restored
                // (when there was one) and the edit is stopped with a KDBizException.
                DynamicObject assistattr = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (!BizValidateUtils.itemAttrNullValidate(itemId, assistattr)) {
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    if (oldValue != null) {
                        this.setValue(ASSIST_ATTR, oldValue, index);
                    }
                    throw new KDBizException(ResManager.loadKDString("商品开启辅助属性，辅助属性不能为空。", "ItemPickEditPlugin_42", "drp-dpa-formplugin", new Object[0]));
                }
                //更新订货量
                checkOrderQuantity(index);
                // 更新选购商品列表
                updateSelectItemList(index);
                break;
            case UNIT:
                // 获取商品信息
                item = this.getEntryF7Value(ITEM_LIST, ITEM, index);
                if (item == null) {
                    throw new KDBizException(ResManager.loadKDString("商品不存在，请刷新后重试。", "ItemPickEditPlugin_41", "drp-dpa-formplugin", new Object[0]));
                }
                itemId = item.get("id");
                // 单位换算方向
                conversionfor = item.getString("conversionfor");

                assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index);
                unit = this.getEntryF7Value(ITEM_LIST, UNIT, index);
                assistQty = (BigDecimal) this.getValue(ASSISTQTY, index);
                baseQty = (BigDecimal) this.getValue(QTY, index);

                // A unit change re-derives the dependent quantity. FOR_EACH and FOR_ASSISTUNIT
                // recompute assist from base, FOR_MWASUREUNIT recomputes base from assist, and any
                // other mode writes both back unchanged.
                if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)
                        || ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor)) {
                    if (assistUnit != null) {
                        // 计算辅助数量
                        assistQty = getUnitFormHandler().getUnitQty(itemId, unit.get("id"), assistUnit.get("id"),
                                baseQty);
                        this.setValue(ASSISTQTY, assistQty, index);
                    }
                } else if (ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor)) {
                    if (assistUnit != null) {
                        // 计算基本数量
                        baseQty = getUnitFormHandler().getUnitQty(itemId, assistUnit.get("id"), unit.get("id"),
                                assistQty);
                        this.setValue(QTY, baseQty, index);
                    }
                } else {
                    this.setValue(ASSISTQTY, assistQty, index);
                    this.setValue(QTY, baseQty, index);
                }
                // 更新订货量
                checkOrderQuantity(index);
                // 更新选购商品列表
                updateSelectItemList(index);
                break;

            // The customer is cleared before the default is chosen, so a customer of the old owner
            // is not kept when the new owner has no authorized customers.
            case OWNER: {
                // 清空销售渠道，并设置默认渠道
                this.setCustomerF7Value(null);
                setDefaultCustomer();
                // 获取商品列表
                initItemList(null);
                break;
            }
            // There is no break here: after the reload these cases fall into default, which
            // restores triggerChangeEvent.
            case CUSTOMER:
            case ITEM_CLASS:
            case ITEM_BRAND: {
                // 获取商品列表
                initItemList(null);
            }
            default:
                // 重置触发更新标志位
                triggerChangeEvent = true;
                break;
        }
        // 清空页面改变标记
        this.getModel().setDataChanged(false);
    }

    /**
     * Applies the batch rule to a row with a nonzero quantity. getOrderQuantityMsg returns
     * "message&suggested". Under strong control, the row quantity is replaced by the suggested
     * value, the assist quantity is recomputed from it and the cart line is saved again before the
     * tip is shown. Otherwise only the tip appears.
     */
    protected void checkOrderQuantity(int index){
        // 获取订货数量
        BigDecimal qty = (BigDecimal) this.getValue(QTY, index);
        // 如果为零，不提示
        if (BigDecimal.ZERO.compareTo(qty) == 0) {
            return;
        }
        String errorMsg = getOrderQuantityMsg(index);
        if (! (StringUtils.isEmpty(errorMsg))) {
            // Index 1 of the split is the suggested quantity and index 0 the text, e.g. "…&12"
            // gives 12.
            BigDecimal entryqty =new BigDecimal( errorMsg.split(SPLITKEY)[1]);
            errorMsg = errorMsg.split(SPLITKEY)[0];
            // 如果订货数量强控则调整订货数量
            if(isOrderQuantityStrongControl()){
                // 设置数量为合适数量
                this.getModel().setValue(QTY, entryqty, index);
                // 设置辅助数量
                DynamicObject assistUnit = this.getEntryF7Value(ITEM_LIST, ASSISTUNIT, index);
                DynamicObject unit = this.getEntryF7Value(ITEM_LIST, UNIT, index);
                if (assistUnit != null) {
                    // 计算辅助数量
                    BigDecimal baseQty = (BigDecimal) this.getValue(QTY, index);
                    Object itemId = getEntryF7PKValue(ITEM_LIST, ITEM, index);
                    BigDecimal assistQty = getUnitFormHandler().getUnitQty(itemId, unit.get("id"), assistUnit.get("id"),
                            baseQty);
                    this.setValue(ASSISTQTY, assistQty, index);
                }
                updateSelectItemList(index);
            }
            // 提示订货数量不合适
            getView().showTipNotification(errorMsg);
        }
    }

    /**
     * Overridable; here it reads the system parameter that decides whether batch violations are
     * corrected or only reported.
     */
    protected boolean isOrderQuantityStrongControl(){
        return SysParamsUtil.isOrderQuantityStrongControl();
    }

    /**
     *  判断订货数量是否合适
     */
    protected String getOrderQuantityMsg(int index) {
        // 提示信息中当前所在行数为当前焦点所在行加一位实际显示行数
        int rowindex = index + 1;
        // 获取提示信息
        String errorHead = MessageFormat.format(ResManager.loadKDString("第{0}行商品已启用订货批量，订货数量需", "ItemPickEditPlugin_34", "drp-dpa-formplugin", new Object[0]), rowindex);
        Object owner =getCustomerF7PKValue();
        Object customer = getOwnerF7PKValue();
        Object warehouse = null;
        Object item = getEntryF7PKValue(ITEM_LIST, ITEM, index);
        Object unit = getEntryF7PKValue(ITEM_LIST, UNIT, index);
        Object assistAttrId=getEntryF7PKValue(ITEM_LIST, ASSIST_ATTR, index);
        //警告单位/订货数量
        DynamicObject unitDy = this.getEntryF7Value(ITEM_LIST, UNIT, index);
        // Appends the unit name in brackets after each quantity in the message. The row must have
        // a unit here.
        String unitTips = "(" + unitDy.getString("name") + ")";
        IPageCache pageCache = getPageCache();
        // 获取订货数量规则
        Map<String, BigDecimal> orderQuantity = OrderQuantityUtil.getOrderQuantityRlue(owner, customer, warehouse, item, unit, assistAttrId, pageCache);

        // No rule for this owner, customer, item, unit and attribute means any quantity is
        // accepted.
        if (orderQuantity == null) {
            return "";
        }
        boolean isLessThanMinQty = false;
        boolean isAccordOrderQuantity = true;
        DynamicObject rowInfo = getRowInfo(ITEM_LIST, index);
        BigDecimal entryqty = rowInfo.getBigDecimal(QTY);
        // qty is the order batch and minqty the minimum. stripTrailingZeros keeps the
        // toPlainString output short, e.g. 10.00 prints as 10.
        BigDecimal qty = orderQuantity.get("qty").stripTrailingZeros();
        BigDecimal minqty = orderQuantity.get("minqty").stripTrailingZeros();

        StringBuffer errorMessage = new StringBuffer();
        // 如果数量小于最小数量则提示
        if (entryqty.compareTo(minqty) < 0) {
            isLessThanMinQty = true;
            entryqty = minqty;
            // 设置错误信息
            errorMessage.append(ResManager.loadKDString("大于","ItemPickEditPlugin_9","drp-dpa-formplugin",new Object[0])).append(minqty.toPlainString()).append(unitTips).append('。');
        }
        // 获取订货批量
        // 如果数量不能够合适需要提示合适的订货数量
        BigDecimal[] result = entryqty.divideAndRemainder(qty);
        BigDecimal intpart = result[0];
        BigDecimal remainder = result[1];

        if(remainder.compareTo(BigDecimal.ZERO) > 0){
            isAccordOrderQuantity = false;
            if (isLessThanMinQty) {
                // 设置错误信息
                errorMessage.append(ResManager.loadKDString("且","ItemPickEditPlugin_10","drp-dpa-formplugin",new Object[0]));
            }
            // 设置错误信息
            errorMessage.append(MessageFormat.format(ResManager.loadKDString("为{0}{1}的倍数。", "ItemPickEditPlugin_43", "drp-dpa-formplugin", new Object[0]), qty.toPlainString(),unitTips));
        }
        // 如果错误信息不为空则设置提示
        if(! StringUtils.isEmpty(errorMessage)){
            if (!isAccordOrderQuantity) {
                // 计算推荐订货数量
                entryqty = intpart.add(BigDecimal.ONE).multiply(qty).stripTrailingZeros();
                errorMessage.append(ResManager.loadKDString("当前购买数量建议为","ItemPickEditPlugin_13","drp-dpa-formplugin",new Object[0])).append(entryqty);
            }
            StringBuilder str = new StringBuilder();
            str.append(errorHead)
                    .append(errorMessage)
                    .append(SPLITKEY)
                    .append(entryqty);
            return str.toString();
        }
        // An empty string means the quantity passes both checks, e.g. 8 with minqty 2 and batch 4.
        return "";
    }

    /**
     * 更新购物车中选中商品信息
     *
     * @param row 行Index
     */
    private void updateSelectItemList(int row) {
        // Prices the row, recomputes its amount and syncs the current user's cart lines for this
        // owner and customer. A matching line is updated when the quantity is positive, or deleted
        // when it is zero or null. A new line is added only when none matched. Owner, customer and
        // item must be set, or a KDBizException stops the update.
        IDataModel model = this.getModel();
        DynamicObject item = (DynamicObject) model.getValue(ITEM, row);
        DynamicObject unit = (DynamicObject) model.getValue(UNIT, row);
        DynamicObject assistattr = (DynamicObject) model.getValue(ASSIST_ATTR, row);
        BigDecimal qty = (BigDecimal) model.getValue(QTY, row);
        DynamicObject assistunit = (DynamicObject) model.getValue(ASSISTUNIT, row);
        Object customerId = getF7PKValue(CUSTOMER);
        Object ownerId = getF7PKValue(OWNER);
        if (ownerId == null) {
            throw new KDBizException(ResManager.loadKDString("未设置订货渠道，请先选择订货渠道。", "ItemPickEditPlugin_36", "drp-dpa-formplugin", new Object[0]));
        }
        if (customerId == null) {
            throw new KDBizException(ResManager.loadKDString("未设置销售渠道，请先选择销售渠道。", "ItemPickEditPlugin_44", "drp-dpa-formplugin", new Object[0]));
        }
        // 如果商品为空，则需要提示
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("获取商品信息失败，请刷新后重试。", "ItemPickEditPlugin_45", "drp-dpa-formplugin", new Object[0]));
        }
        // 0L marks a row without an attribute. isInShoppingCart matches it against cart lines
        // whose attribute is null.
        Object assistAttrId = 0L;
        if (assistattr != null) {
            assistAttrId = assistattr.get("id");
        }

        BigDecimal assistQty = (BigDecimal)model.getValue(ASSISTQTY,row);
        // The price depends on quantity, so it is looked up again on every change. A null price
        // leaves the amount at zero.
        BigDecimal price = PriceUtil.getItemPrice(customerId, ownerId, item.getPkValue(), unit.get("id"), assistAttrId, qty);
        BigDecimal count = BigDecimal.ZERO;
        if (qty != null && price != null) {
            count = qty.multiply(price);
        }
        model.setValue(COUNT, count, row);
        // 校验辅助属性是否可用
        BizValidateUtils.itemAttrValidate(item.get("id"), assistattr);
        // 获取购物车中商品，并更新到购物车列表中
        Map<Object, DynamicObject> cartItemCollection = getShoppingCartList(ownerId,customerId,'0');
        boolean hasSelect = false;
        if (cartItemCollection != null && cartItemCollection.size() > 0) {
            for (DynamicObject cartItem : cartItemCollection.values()) {
                Object assistAttrPK = 0L;
                if (assistattr != null) {
                    assistAttrPK = assistattr.getPkValue();
                }
                if (isInShoppingCart(item.getPkValue(), unit.getPkValue(), assistAttrPK, cartItem)) {
                    // The cart list was loaded with a reduced field set, so the full record is
                    // loaded by id before it is changed and saved or deleted.
                    cartItem = BusinessDataServiceHelper.loadSingleFromCache(cartItem.get("id"),"mdr_shopping_cart");
                    //购物车数量大于0
                    if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                        cartItem.set("unit", unit);
                        cartItem.set("assistattr", assistattr);
                        cartItem.set("qty", qty);
                        cartItem.set("assistunit", assistunit);
                        cartItem.set("assistQty", assistQty);
                        cartItem.set("price", price);
                        SaveServiceHelper.save(cartItem.getDynamicObjectType(), new Object[] {cartItem});
                    }else{
                        //购物车数量为0从购物车中移除商品
                        DeleteServiceHelper.delete(cartItem.getDataEntityType(), new Object[] {cartItem.getPkValue()});
                    }
                    hasSelect = true;
                }
            }
        }
        // A row not yet in the cart gets a cart line only when it has a quantity.
        if (!hasSelect && qty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
            // 添加选中商品到购物车列表
            DynamicObject cartItem = BusinessDataServiceHelper.newDynamicObject("mdr_shopping_cart");
            cartItem.set("owner", getOwnerF7PKValue());
            cartItem.set("item", item);
            cartItem.set("unit", unit);
            cartItem.set("assistattr", assistattr);
            cartItem.set("qty", qty);
            cartItem.set("price", price);
            cartItem.set("assistunit", assistunit);
            cartItem.set("assistQty", assistQty);
            cartItem.set("createdate", new Date());
            cartItem.set("customer", getCustomerF7PKValue());
            cartItem.set("user", UserUtil.getUserID());
            cartItem.set("ispurchasing", false);
            SaveServiceHelper.save(cartItem.getDataEntityType(), new Object[] {cartItem});
        }
        //购物车加入或移除商品时，更新单价
        model.setValue(PRICE, price, row);
    }

    /**
     * 判断商品是否已在购物车中
     *
     * @param itemPK 商品PK
     * @param unitPK 商品单位PK
     * @param assistattrPK 辅助属性PK
     * @param cartItem 购物车列表中的商品
     * @return 是否包含
     */
    private boolean isInShoppingCart(Object itemPK, Object unitPK, Object assistattrPK, DynamicObject cartItem) {
        // The attribute check accepts an equal id, or a cart line with no attribute when the row
        // passes 0L. For example, item 5, unit 7 and no attribute matches a cart line with item 5,
        // unit 7 and a null attribute.
        if (itemPK.equals(cartItem.get("item.id"))
                && unitPK.equals(cartItem.get("unit.id"))
                && (assistattrPK.equals(cartItem.get("assistattr.id"))
                        || (cartItem.get("assistattr.id") == null && assistattrPK.equals(0L)))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Only the item-name column opens the item detail form, passing the row's item id. Rows
     * without an item are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        if (ITEM_NAME.equals(args.getFieldName())) {
            // 获取商品信息
            int row = args.getRowIndex();
            DynamicObject item = (DynamicObject) this.getModel().getValue(ITEM,row);
            if (item == null) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("mdr_item_detail");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("itemId", item.getPkValue());
            this.getView().showForm(parameter);
        }
    }

    /**
     * Rebuilds the grid for the current page. The grid is cleared first, so an unset owner or
     * customer leaves it empty and returns a failed CheckResult for the caller to show. itemFilter
     * adds an extra condition, such as the search text.
     */
    private CheckResult initItemList(QFilter itemFilter) {
        Date now = new Date();
        getModel().deleteEntryData(ITEM_LIST);

        Object customerId = getCustomerF7PKValue();

        Object ownerId = getOwnerF7PKValue();

        if (ownerId == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("未设置订货渠道，请先选择订货渠道。", "ItemPickEditPlugin_36", "drp-dpa-formplugin", new Object[0]));
        }

        if (customerId == null) {
            return CheckResult.returnFalse(ResManager.loadKDString("未设置销售渠道，请先选择销售渠道。", "ItemPickEditPlugin_44", "drp-dpa-formplugin", new Object[0]));
        }
        IDataModel model = this.getModel();
        //使用本地缓存，避免重复执行
        Set<UsablePromotionResult> promotioninfos= null;
        // Promotions are matched once per owner/customer pair and reused from the cached context
        // while the pair is unchanged. A new pair drops the old context and matches again under a
        // fresh UUID key with its dashes removed.
        String key = String.format("%s_%s",ownerId,customerId);
        String customerkey =this.getPageCache().get(CUSTOMERKEY);
        if(customerkey != null && key.compareTo(customerkey)==0) {
            promotioninfos = PromotionServiceHelper.getUsablePromotionResult(getPageCache().get(PROMOTIONKEY));
        }else {
            //删除本地缓存的促销信息
            PromotionServiceHelper.removePromotionContextFromCache(this.getPageCache().get(PROMOTIONKEY));
            String cachekey = UUID.randomUUID().toString().replace("-", "");
            this.getPageCache().put(PROMOTIONKEY, cachekey);
            //重新匹配规则
            promotioninfos = PromotionServiceHelper.matchAndExecutePromotion(cachekey,customerId, ownerId, false, new String[] {"A"});
            this.getPageCache().put(CUSTOMERKEY, key);
        }

        Object itemBrand = this.getF7PKValue(ITEM_BRAND);
        Object itemClass = this.getF7PKValue(ITEM_CLASS);
        List<QFilter> tbFilters = new ArrayList<QFilter>();
        // Items must pass the sales-control filter for this customer and owner and be on sale
        // (isonsell = 1).
        tbFilters.add(ItemSaleControlUtil.getItemFilterUsePageCache(customerId, ownerId,getPageCache()));
        tbFilters.add(new QFilter("isonsell", "=", "1"));
        if (itemFilter != null) {
            tbFilters.add(itemFilter);
        }
        if (itemBrand != null) {
            tbFilters.add(new QFilter("itembrands.fbasedataid","=",itemBrand));
        }
        long standardId = 0;
        // With no class filter, the class shown per row comes from the class standard in
        // mdr_classstandardapply record 1, whose id is kept in standardId.
        if (itemClass != null) {
            tbFilters.add(new QFilter("itemclassentity.goodsclasssid", "=", itemClass));
        } else {
            DynamicObject itemClassStandard = BusinessDataServiceHelper.loadSingle(1L, "mdr_classstandardapply");
            standardId = itemClassStandard.getLong("classstandardid_id");

        }
        //查询符合条件的商品
        DynamicObjectCollection itemCollection =  QueryServiceHelper.query("mdr_item_info", "id",
                tbFilters.toArray(new QFilter[tbFilters.size()]));
        //保存商品总数量
        int count =itemCollection.size();
        setConut(count);
        //每页数量
        Integer pageSize =getPageSize();
        //页码
        Integer page =getPage();
        // Takes at most 20 ids starting at pageSize × (page − 1). For example, page 3 with size 20
        // and 45 items covers indexes 40–44 and stops at 45.
        Set<Object> ids =new HashSet<>();
        for (int i = 0; i < 20; i++) {
            int number =i + pageSize *(page-1);
            if(number >= count){
                break;
            }
            ids.add(itemCollection.get(number).get("id"));
        }
        itemFilter = new QFilter("id", "in", ids);
        // Full item data is loaded only for this page's ids.
        Map<Object, DynamicObject> itemMap = BusinessDataServiceHelper.loadFromCache("mdr_item_info",
                "id,thumbnail,itemBrands,hasattr,conversionfor,grossweight,saleunit,weightunit,itemclassentity.goodsclasssid,itemclassentity.classstandardid", itemFilter.toArray(),
                "serialnumber desc, selltime desc");
        if (itemMap == null) {
            return CheckResult.returnTrue();
        }
        // 获取购物车中商品
        Map<Object, DynamicObject> cartItemCollection = getShoppingCartList(ownerId,customerId,'0');
        int i = 0;
        // Row values below are written with the guard off, so the propertyChanged events they
        // raise return immediately.
        triggerChangeEvent = false;
        UnitFormHandler unitFormHandler = getUnitFormHandler();
        DynamicObjectCollection itemClassColl =null;
        DynamicObject itemClassObj = null;
        DynamicObject itemObj = null;
        DetailItemInfo iteminfo = null;
        for (DynamicObject item : itemMap.values()) {
            Object itemId = item.get("id");
            model.createNewEntryRow(ITEM_LIST);
            model.setValue(ITEM, itemId, i);
            // 设置重量信息
            model.setValue(GROSSWEIGHT, item.get(GROSSWEIGHT), i);
            model.setValue(WEIGHTUNIT, item.get(WEIGHTUNIT), i);
            // The item's sale unit becomes the row unit, so every listed item needs a sale unit.
            Object unitId = item.getDynamicObject("saleunit").get("id");
            model.setValue(UNIT, unitId, i);
            model.setValue(PICTURE, item.get("thumbnail"), i);
            itemObj = (DynamicObject)model.getValue(ITEM, i);
            if(itemObj  != null) {
                // With a class filter, every row shows the chosen class. Otherwise each row shows
                // the item's class under standardId, or none.
                if(itemClass != null) {
                    itemObj.set(ITEM_CLASS, this.getF7Value(ITEM_CLASS));
                } else {
                    itemClassColl = item.getDynamicObjectCollection("itemclassentity");
                    itemClassObj = null;
                    if(!CommonUtils.isNull(itemClassColl)) {
                        for( DynamicObject itemClassEntry : itemClassColl) {
                            if(standardId == itemClassEntry.getLong("classstandardid_id")) {
                                itemClassObj = itemClassEntry.getDynamicObject("goodsclasssid");
                                break;
                            }
                        }

                    }
                    itemObj.set(ITEM_CLASS, itemClassObj);
                }
            }
            // 设置品牌
            DynamicObjectCollection itembrandRs = item.getDynamicObjectCollection("itemBrands");
            StringBuilder itembrandsStr = new StringBuilder();
            for (Iterator<DynamicObject> it = itembrandRs.iterator(); it.hasNext();) {
                DynamicObject itembrandR = it.next();
                if (itembrandR.getDynamicObject("fbasedataid") != null) {
                    itembrandsStr.append(itembrandR.getDynamicObject("fbasedataid").get("name"));
                    if (it.hasNext()) {
                        itembrandsStr.append('，');
                    }
                }
            }
            Object attrId = null;
            model.setValue(ITEMBRANDS, itembrandsStr, i);
            // 辅单位
            Object assistunitId = unitFormHandler.getAssistUnitId(itemId);
            if (assistunitId != null) {
                model.setValue(ASSISTUNIT, assistunitId, i);
            } else {
                // 如果没有辅单位则设置辅单位数量不可编辑
                setUnEnable(i, new String[]{ASSISTQTY});
            }
            //已有辅助属性则随之更新
            Object attr = model.getValue(ASSIST_ATTR, i);
            if (attr != null) {
                attrId = ((DynamicObject)attr).get("id");
            }
            iteminfo = new DetailItemInfo(itemId, unitId, attrId);
            model.setValue("promotiondetatils",getPromotionDetatils(iteminfo,promotioninfos),i);

            // 如果商品包含辅助属性，则设置辅助属性为可编辑
            if (item.getBoolean("hasattr")) {
                setEnable(i,new String[]{ASSIST_ATTR});
            } else {
                setUnEnable(i, new String[] {ASSIST_ATTR});
                // 初始化数量等
                BigDecimal qty = BigDecimal.ZERO;
                if (cartItemCollection != null && cartItemCollection.size() > 0) {
                    for (DynamicObject cart : cartItemCollection.values()) {
                        DynamicObject cartItem = cart.getDynamicObject(ITEM);
                        DynamicObject cartUnit = cart.getDynamicObject(UNIT);
                        DynamicObject cartAttr = cart.getDynamicObject(ASSIST_ATTR);
                        if (itemId != null && cartItem != null && itemId.equals(cartItem.get("id"))
                            && unitId != null && cartUnit != null && unitId.equals(cartUnit.get("id")) && (cartAttr == null || cartAttr.get("id").equals(0L))) {
                            qty = (BigDecimal)cart.get(QTY);
                            BigDecimal assistqty = (BigDecimal)cart.get(ASSISTQTY);
                            // 给当前行设置数量
                            model.setValue(QTY, qty, i);
                            // 给当前行设置辅助数量
                            model.setValue(ASSISTQTY, assistqty, i);
                        }
                    }
                }
                // 设置单价和总金额
                BigDecimal price = PriceUtil.getItemPrice(customerId, ownerId, itemId, unitId, attrId, qty, now);
                model.setValue(PRICE, price, i);
                model.setValue(COUNT, qty.multiply(price), i);
            }

            i++;
        }
        // Puts the cursor in the first row's quantity cell when the page has items.
        if (this.getModel().getEntryRowCount(ITEM_LIST)>0) {
            EntryGrid grid = this.getControl(ITEM_LIST);
            grid.focusCell(0, QTY);
            grid.selectRows(0);
        }
        return CheckResult.returnTrue();
    }

    @Override
    public void search(SearchEnterEvent event) {

        // Only the SEARCHAP box starts a search.
        Search search = (Search)event.getSource();
        if (SEARCHAP.equals(search.getKey())) {
            String searchText = event.getText();
            doSearch(searchText);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // Drops this page's promotion context from the cache when the form closes.
        PromotionServiceHelper.removePromotionContextFromCache(this.getPageCache().get(PROMOTIONKEY));
    }

    private void doSearch(String searchText) {
        // Matches the text anywhere in name, number or searchkey, e.g. "ab" becomes "%ab%". The
        // cached page number is kept. Refresh and paging call initItemList(null), so the filter
        // applies only to this load.
        QFilter filter = new QFilter("name", "like", "%" + searchText + "%").or("number", "like", "%" + searchText + "%")
                .or("searchkey", "like", "%" + searchText + "%");
        CheckResult re = initItemList(filter);
        if (!re.isSuccess()) {
            getView().showMessage(re.getMsg());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Clears the dirty flag before any operation, as propertyChanged does after each edit.
        this.getModel().setDataChanged(false);
    }

    //设置当前页数
    private void setPage(int page){
        // Paging state is stored as strings in the page cache, and the getters parse it back.
        this.getPageCache().put(PAGE_PAGE,String.valueOf(page));
    }
    //设置商品总数
    private void setConut(int conut){
        this.getPageCache().put(CONUT,String.valueOf(conut));
    }
    //设置每页数量
    private void setPageSize(int pagesize){
        this.getPageCache().put(PAGE_SIZE,String.valueOf(pagesize));
    }
    /**
     * Defaults when nothing is cached are page 1, count 0 and page size 20.
     */
    private Integer getPage(){
        String value =  getPageCache().get(PAGE_PAGE);
        if(StringUtils.isEmpty(value)){
            return 1;
        }
        return Integer.valueOf(value);
    }
    private Integer getConut(){
        String value =  getPageCache().get(CONUT);
        if(StringUtils.isEmpty(value)){
            return 0;
        }
        return Integer.valueOf(value);
    }
    private Integer getPageSize(){
        String value =  getPageCache().get(PAGE_SIZE);
        if(StringUtils.isEmpty(value)){
            return 20;
        }
        return Integer.valueOf(value);
    }
    /**
     * Returns the ceiling of count / pageSize, e.g. 45 / 20 = 2 remainder 5 → 3 pages. With no
     * items or a page size of 0, it returns 1.
     */
    private Integer getMaxPage(){
        int conut =getConut();
        int pageSize = getPageSize();
        if(conut>0){
            if(pageSize>0){
                int maxPage =conut/pageSize;
                if(conut%pageSize != 0){
                    maxPage ++;
                }
                return maxPage;
            }
        }
        return 1;
    }

    /**
     * Runs checkBeforeSelect first and cancels the picker with a message when owner or customer is
     * missing. It then narrows the choices per field.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        // 基础校验
        CheckResult result = checkBeforeSelect(key);
        if (!result.isSuccess()) {
            this.getView().showMessage(result.getMsg());
            evt.setCancel(true);
            return;
        }
        switch (key) {
            case OWNER:
                //过滤出当前用户授权的订货渠道
                F7Utils.addF7Filter(evt, UserUtil.getOwnerIdsQFilter("id"));
                break;

            case CUSTOMER: {
                // 获取订货渠道
                Object owner = getF7PKValue(OWNER);
                if (owner == null) {
                    throw new KDBizException(ResManager.loadKDString("未设置订货渠道，请先选择订货渠道。", "ItemPickEditPlugin_36", "drp-dpa-formplugin", new Object[0]));
                }
                // 获取订货渠道组织范围
                List<Object> authOwnerIDs = CustomerUtil.getAuthOwnerIDs(owner);
                F7Utils.addF7Filter(evt, WebUtil.getIdQFilter(authOwnerIDs));
                break;
            }
            case UNIT:
                // getUnitFilter returns null when the row has no item.
                F7Utils.addF7Filter(evt, getUnitFilter(rowIndex));
                break;
            case ASSIST_ATTR :
                //获取商品
                Object itemId = getEntryF7PKValue(ITEM_LIST, ITEM, rowIndex);
                if (itemId == null) {
                    // 商品不存在
                    this.getView().showTipNotification(ResManager.loadKDString("未找到商品，请刷新列表后重试。", "ItemPickEditPlugin_46", "drp-dpa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 获取辅助属性Filter
                F7Utils.addF7Filter(evt, ItemAttrUtil.getAttrFilter(itemId));
                break;
            case ITEM_CLASS:
                // The class picker gets the standard id from mdr_classstandardapply record 1 as
                // groupStandard, the same standard initItemList uses for row classes.
                DynamicObject itemClassStandard = BusinessDataServiceHelper.loadSingle(1L, "mdr_classstandardapply");
                long standardId = itemClassStandard.getLong("classstandardid_id");
                ListShowParameter formShowParameter = evt.getFormShowParameter();
                formShowParameter.setCustomParam("groupStandard", standardId);
                break;
            case ITEM_BRAND:
                // 取到当前商品信息
                DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity(ITEM_LIST);
                if(entryColl != null && entryColl.size() > 0) {
                    Set<Long> itemIdSet = entryColl.stream().map(entryDynObj -> entryDynObj.getLong("item_id")).collect(Collectors.toSet());
                    QFilter itemIdFilter = new QFilter("id", "in", itemIdSet);
                    // 取到商品信息表里设置的品牌(存在多个值)
                    DynamicObject[] itemInfoDynObjs = BusinessDataServiceHelper.load("mdr_item_info", "itembrands", new QFilter[] {itemIdFilter});
                    Set<Long> itemBrandIdSet = new HashSet<Long>();
                    Set<DynamicObject> itemBrandSet = new HashSet<DynamicObject>();
                    // 取到品牌的id数组
                    if(itemInfoDynObjs != null && itemInfoDynObjs.length > 0) {
                        for(DynamicObject itemInfoDynObj : itemInfoDynObjs) {
                            itemBrandSet.addAll(itemInfoDynObj.getDynamicObjectCollection("itembrands"));
                        }
                        itemBrandIdSet = itemBrandSet.stream().map(itemBrandDynObj -> itemBrandDynObj.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    }
                    QFilter filter = new QFilter("id", "in", itemBrandIdSet.toArray());
                    F7Utils.addF7Filter(evt, filter);
                }
                break;
            default:
                break;
        }
    }

    private QFilter getUnitFilter(int rowIndex) {
        // Lists the units UnitFormHandler allows for the row's item, or returns null when the row
        // has no item.
        Object itemId = getEntryF7PKValue(ITEM_LIST, ITEM, rowIndex);
        if (itemId != null) {
            List<Object> unitIdList = getUnitFormHandler().getUnitIdList(itemId);
            return new QFilter("id", "in", unitIdList);
        }
        return null;
    }

    private CheckResult checkBeforeSelect(String key) {
        // The customer picker needs an owner; the brand and class pickers need both owner and
        // customer.
        switch (key) {
            case CUSTOMER:
                Object owner = getOwnerF7Value();
                if (owner == null) {
                    return CheckResult.returnFalse(ResManager.loadKDString("请先选择订货渠道。", "ItemPickEditPlugin_47", "drp-dpa-formplugin", new Object[0]));
                }

                break;
            case ITEM_BRAND:
            case ITEM_CLASS:
                owner = getOwnerF7Value();
                if (owner == null) {
                    return CheckResult.returnFalse(ResManager.loadKDString("请先选择订货渠道。", "ItemPickEditPlugin_47", "drp-dpa-formplugin", new Object[0]));
                }
                // 获取销售渠道
                Object customer = getCustomerF7PKValue();
                if (customer == null) {
                    return CheckResult.returnFalse(ResManager.loadKDString("请先选择销售渠道。", "ItemPickEditPlugin_48", "drp-dpa-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
        return CheckResult.returnTrue();
    }

    public static Map<Object, DynamicObject> getShoppingCartList(Object ownerId, Object customerId,Object ispurchasing){
        // Loads the current user's cart lines for one owner and customer from the cache, filtered
        // on ispurchasing; callers in this class pass '0'. Only the listed fields are selected, so
        // callers that save a line load it fully first.
        QFilter filter = new QFilter("owner.id", "=", ownerId);
        filter.and("customer.id", "=", customerId);
        filter.and("user.id", "=", UserUtil.getUserID());
        filter.and("ispurchasing","=",ispurchasing);
        return BusinessDataServiceHelper.loadFromCache("mdr_shopping_cart",
            "id,item.id,unit,unit.id,assistattr,assistattr.id,qty,assistqty,customer.id", filter.toArray());
    }

    /**
     * 获取商品可用促销的描述
     * @param iteminfo 商品信息
     * @param promotioninfos 可用促销信息
     * @return 促销描述
     */
    private String getPromotionDetatils(DetailItemInfo iteminfo,Set<UsablePromotionResult> promotioninfos){
        // A null promotion set gives an empty description.
        if(promotioninfos == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        Set<DetailItemInfo> itemranges = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        int i =0;
        // Adds one line per promotion whose item range contains this item, formatted as
        // name：yyyy/MM/dd-yyyy/MM/dd; promotions with no range are skipped.
        for (UsablePromotionResult usablePromotionResult : promotioninfos){
            itemranges = usablePromotionResult.getItemRanges();
            if(itemranges== null){
                continue;
            }
            for (DetailItemInfo detailItemInfo :itemranges){
               // Item ids are compared as strings, so ids of different numeric types still match
               // when they print the same.
               if(detailItemInfo.getItemid().toString().compareTo(iteminfo.getItemid().toString()) == 0){
                   // After three lines, each further matching promotion adds "..." instead of its
                   // own line.
                   if(i>2){
                       stringBuilder.append("...");
                       break;
                   }
                   stringBuilder.append(String.format("%s：",usablePromotionResult.getName()));
                   stringBuilder.append(String.format("%s-%s\n", simpleDateFormat.format(usablePromotionResult.getstarttime()),
                       simpleDateFormat.format(usablePromotionResult.getendtime())));
                   i++;
                   break;
               }
            }
        }
        return stringBuilder.toString();
    }

}
