/*
 * Drives the receiving bill edit form. A new bill either copies billno, owner, customer and
 * amounttobepaid from a sale order passed in the custom params "orderid" and "ordertype", or
 * starts as a manual bill. A manual bill offers the receiving types "0" and "1", while an
 * order-linked bill is fixed to "2" and has its owner and customer locked. The "isaddnew" flag is
 * set on creation, on copy or from the order, and it later decides in beforeDoOperation whether
 * unaudit is allowed. The F7 pickers limit owner to authorized owners and the contacts customer to
 * the subordinates of the chosen owner.
 */
package kd.drp.dpa.formplugin.money;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrBillPlugin;

public class ReceivingBillEditPlugin extends MdrBillPlugin implements BeforeF7SelectListener {
    
    private static final String CONTACTS_CUSTOMER = "contactscustomer";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The owner starts at the user's default owner before any order data is applied.
        // initFromOrder may then overwrite it with the order's owner.
        setOwnerF7Value(UserUtil.getDefaultOwnerID());
        SetOwnerFromCache(null);
        //如果有订单标识、订单类型等，则 初始化对应的值以及设为不可编辑
        String ordertype=this.getView().getFormShowParameter().getCustomParam("ordertype");
        Object orderid =this.getView().getFormShowParameter().getCustomParam("orderid");

        if(null != orderid){
            //不为空则说明是通过关联订单新增，则 初始化从订单上取过来的字段信息
            initFromOrder(orderid,ordertype);
        }else{
            //若是手动新增，则收款类型默认为预收款
            initReceivingtypeEnum();
            // A manual bill is marked so the unaudit check in beforeDoOperation lets it through.
            this.getModel().setValue("isaddnew",1);
        }

    }

    /**
     * Replaces the combo's items with the two manual types, "0" and "1", and selects the first, so
     * a new manual bill defaults to "0".
     */
    private void initReceivingtypeEnum(){
        ComboEdit ce = this.getControl("receivingtype");
        List<ComboItem> list=new ArrayList<>();
        ComboItem co1 =new ComboItem(new LocaleString(ResManager.loadKDString("预收款","ReceivingBillEditPlugin_0","drp-dpa-formplugin",new Object[0])),"0");
        ComboItem co2 =new ComboItem(new LocaleString(ResManager.loadKDString("退预收款","ReceivingBillEditPlugin_1","drp-dpa-formplugin",new Object[0])),"1");
        list.add(co1);
        list.add(co2);
        ce.setComboItems(list);
        ce.selectedStore(list.get(0));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The param may be absent, hence the null check before unboxing.
        Boolean iscopy = ((FormView) e.getSource()).getFormShowParameter().getCustomParam("iscopy");

        // A copy is handled as a manual bill: it gets the manual types and the manual mark and
        // loses sourcebillno, ordertype and orderid, so it is no longer tied to the source order.
        if(iscopy!=null &&iscopy){
            initReceivingtypeEnum();
            this.getModel().setValue("isaddnew",1);
            this.getModel().setValue("sourcebillno",null);
            this.getModel().setValue("ordertype",null);
            this.getModel().setValue("orderid",null);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new bill cannot be audited before it is saved. afterDoOperation re-enables the button
        // after a successful save.
        if (this.isAddNew()) {
            this.setUnEnable(new String[]{"btnaudit"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes F7 selection on both fields to beforeF7Select below.
        this.addF7Listener(this, new String[]{"owner", CONTACTS_CUSTOMER});
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key){
            case "owner" :
                F7Utils.addF7Filter(e, this.getOwnerFilter());
                break;
            case CONTACTS_CUSTOMER :
                F7Utils.addF7Filter(e, this.getCustomerFilter());
                break;
            default:
        }
    }

    private QFilter getOwnerFilter(){
        return UserUtil.getAuthorizedCommonUserOwnersFilter();
    }

    /**
     * The customer choice depends on the owner, so this throws a business error when no owner is
     * picked yet. Otherwise it allows only the ids in CustomerUtil.getAuthSubsIds(owner).
     */
    private QFilter getCustomerFilter(){
        Object ownerID = getOwnerF7PKValue();
        if (ownerID == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择所属渠道！","ReceivingBillEditPlugin_2","drp-dpa-formplugin",new Object[0]));
        }
        Set<Object> ids = CustomerUtil.getAuthSubsIds(ownerID);
        return new QFilter("id","in",ids);

    }

    /**
     * Changing the owner clears the contacts customer, because the old customer may fall outside
     * the new owner's subordinates that getCustomerFilter allows.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "owner":
                setValue(CONTACTS_CUSTOMER, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // With an empty operation key, none of the checks below applies.
        if (key.isEmpty()) {
            return;
        }

        String status = this.getModel().getValue("status").toString();
        switch (key) {
            case "save":
                break;
            case "audit":
                // Status "0" is treated as an unsaved bill, which audit refuses.
                if ("0".equals(status)) {
                    throw new KDBizException(ResManager.loadKDString("请先保存单据！","ReceivingBillEditPlugin_3","drp-dpa-formplugin",new Object[0]));
                }
                break;
            case "unaudit" :
                // Unaudit is allowed only when isaddnew is true: manual bills and copies get it set,
                // order-linked bills are cleared in initFromOrder.
                boolean isAddNew = (Boolean)getModel().getValue("isaddnew");
                if(!isAddNew){
                    throw new KDBizException(ResManager.loadKDString("非手动新增单据不能反审核！","ReceivingBillEditPlugin_4","drp-dpa-formplugin",new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // No order id means a manual bill. The two manual types are rebuilt and the stored type is
        // selected again. For example, a stored "1" selects the second item. A stored value
        // matching neither item leaves nothing selected.
        Object orderId = this.getModel().getValue("orderid");
        if(StringUtils.isEmpty(orderId)){
            //手动新增时根据 单据中的receivingtype 值，set收款类型的可用值
            String receivingtype = (String) this.getValue("receivingtype");
            ComboEdit ce = this.getControl("receivingtype");
            List<ComboItem> list=new ArrayList<>();
            ComboItem co1 =new ComboItem(new LocaleString(ResManager.loadKDString("预收款","ReceivingBillEditPlugin_0","drp-dpa-formplugin",new Object[0])),"0");
            ComboItem co2 =new ComboItem(new LocaleString(ResManager.loadKDString("退预收款","ReceivingBillEditPlugin_1","drp-dpa-formplugin",new Object[0])),"1");
            list.add(co1);
            list.add(co2);
            ce.setComboItems(list);
            for (ComboItem item : list) {

                if(item.getValue().equals(receivingtype)){
                    ce.selectedStore(item);
                    break;
                }

            }

        }else {
            //关联订单时，收款类型不可编辑
            this.setUnEnable(new String[]{"receivingtype"});
        }

    }

    /**
     * The order is loaded first, so a missing order throws before any field changes. Owner is set
     * before the contacts customer, because propertyChanged clears the customer whenever the owner
     * changes. The reverse order would leave the customer empty.
     */
    private void initFromOrder( Object orderId,String orderType){
        DynamicObject order=loadOrderData( orderId,orderType,"billno,owner,customer,amounttobepaid");
        IDataModel model=this.getModel();

        ComboEdit ce = this.getControl("receivingtype");
        List<ComboItem> list=new ArrayList<>();
        ComboItem co1 =new ComboItem(new LocaleString(ResManager.loadKDString("销售回款","ReceivingBillEditPlugin_5","drp-dpa-formplugin",new Object[0])),"2");
        list.add(co1);
        ce.setComboItems(list);
        ce.selectedStore(list.get(0));
        // The owner and customer come from the order and are locked, so the bill stays tied to
        // that order's parties.
        this.setUnEnable(new String[]{"owner",CONTACTS_CUSTOMER});
        //存下订单id
        model.setValue("orderid",order.get("id").toString());
        //存下订单类型
        if("saleorder".equals(orderType)){
            model.setValue("ordertype","saleorder");
        }
        //存下源订单单据号
        model.setValue("sourcebillno",order.get("billno"));
        //设值收款类型
        model.setValue("receivingtype","2");
        // 存渠道
        model.setValue("owner",order.get("owner"));
        //存客户
        model.setValue(CONTACTS_CUSTOMER,order.get("customer"));
        //存金额
        model.setValue("amount",order.getBigDecimal("amounttobepaid"));

        // An order-linked bill is not manual, so the unaudit check in beforeDoOperation refuses it.
        model.setValue("isaddnew",0);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The primary key is turned into a string, and audit and unaudit test it for emptiness to
        // decide whether to close the form.
        String billId=String.valueOf(this.getModel().getDataEntity().getPkValue());
        String operateKey = e.getOperateKey();
        if (getOperationResult(e)) {
            switch (operateKey){
                case "save":
                    String status = getValue("status").toString();
                    // After a successful save the status is forced to "B" and the bill is saved
                    // again. The second save sees "B" and skips this branch, so the calls do not
                    // loop.
                    if (status.compareTo("B")!=0){
                        getModel().setValue("status", "B");
                        this.getView().invokeOperation("save");
                    }
                    setEnable(new String[]{"btnaudit"});
                    break;
                case "audit":
                    // A bill with an id refreshes the parent list, shows the message there and
                    // closes the form. Otherwise the form switches to view mode with status "C"
                    // and is marked unchanged, so no unsaved-changes prompt follows.
                    if(StringUtils.isNotEmpty(billId)){
                        this.getView().getParentView().invokeOperation("refresh");
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("收款单审核成功！","ReceivingBillEditPlugin_6","drp-dpa-formplugin",new Object[0]));
                        this.getView().close();
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                        getModel().setValue("status", "C");
                        getModel().setDataChanged(false);
                    }
                    break;
                case "unaudit":
                    // Mirrors the audit branch but returns the status to "B". The success message
                    // is shown on this view before it closes.
                    if(StringUtils.isNotEmpty(billId)){
                        this.getView().getParentView().invokeOperation("refresh");
                        this.getView().showSuccessNotification(ResManager.loadKDString("收款单反审核成功！","ReceivingBillEditPlugin_7","drp-dpa-formplugin",new Object[0]));
                        this.getView().close();
                    }else {
                        this.getView().setStatus(OperationStatus.VIEW);
                        getModel().setValue("status", "B");
                        getModel().setDataChanged(false);
                    }
                    break;
                default:break;
            }
        } else {
            this.getView().showErrorNotification(e.getOperationResult().getMessage());
        }
    }

    /**
     * 加载订单数据
     */
    private DynamicObject loadOrderData(Object orderId,String orderType, String selectFields) {
        DynamicObject saleorder=null;
        if("saleorder".equals(orderType)){
            saleorder = BusinessDataServiceHelper
                    .loadSingle(orderId, "bbc_saleorder",
                            selectFields);
        }
        if (saleorder == null) {
            throw new KDBizException(ResManager.loadKDString("收款关联订单不存在，请重试","ReceivingBillEditPlugin_8","drp-dpa-formplugin",new Object[0]));
        }
        return saleorder;
    }

}
