/*
 * Drives the edit page of an OEM sales order bill. Edits to existstoreqty are checked against
 * alterqty and completeqty, then recompute planproductqty and deliverableqty on the same row or
 * roll back to the old value. Edits to alterqty add their difference into totalalterqty. The
 * operations audit, unaudit, submit and unsubmit are cancelled on the form and run through
 * OperationUtil instead. Selecting a page of the tabap control embeds either the delivery list or
 * the completion report list for this bill.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.constants.OP;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.formplugin.MdrBillPlugin;

import org.apache.commons.lang.StringUtils;

public class OEMSaleOrderEditPlugin extends MdrBillPlugin implements BeforeF7SelectListener,TabSelectListener {
    
    /**
     * Field keys read and written through getValue and setValue; propertyChanged only reacts to
     * EXISTSTOREQTY and ALTERQTY, and the others are outputs or inputs of those handlers.
     */
    private static final String ALTERQTY ="alterqty";
    private static final String PLANPRODUCTQTY ="planproductqty";
    private static final String EXISTSTOREQTY ="existstoreqty";
    private static final String DELIVERABLEQTY ="deliverableqty";
    private static final String COMPLETEQTY ="completeqty";
    private static final String TOTALALTERQTY ="totalalterqty";
    //完工记录
    private static final String PAGE_COMPLETEREPORTPAGE = "completereportpage";
    
    /**
     * Serves both as the tab page key matched in tabSelected and as the container key the delivery
     * list is shown in.
     */
    protected static final String PAGE_DELIVERYRECORDTB = "deliveryrecordtb";
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        
        
    }
    
    @Override
    public void afterBindData(EventObject e) {

        
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, String key) {
        // Any other changed field falls through the switch with no action.
        switch(key) {
        case EXISTSTOREQTY : 
            this.handleExiststoreqtyPropertyChanged(e);
            break;
        case ALTERQTY : 
            this.alterQtyChanged(e);

            break;
        }
        
       
    }

    /**
     * Keeps the running total in step by adding only the difference, e.g. a total of 100 with a
     * change from 30 to 45 becomes 100 + 45 - 30 = 115; both values and the current total must be
     * non-null BigDecimals.
     */
    protected void alterQtyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is used.
        BigDecimal newValue = (BigDecimal) changeData[0].getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData[0].getOldValue();
        BigDecimal totalalterqty = (BigDecimal)this.getValue(TOTALALTERQTY);
        
        this.setValue(TOTALALTERQTY, totalalterqty.add(newValue).subtract(oldValue));
        
        
    }
    
    /**
     * 现有库存改变时触发事件
     * @param e
     */
    private void handleExiststoreqtyPropertyChanged(PropertyChangedArgs e){
        //取改变后的数值
        ChangeData[] changeData = e.getChangeSet();
        BigDecimal newValue = (BigDecimal) changeData[0].getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData[0].getOldValue();
        //现有库存不能大于下达数量
        int rowIndex = this.getRowIndex(e);
        // First check: the new value may not exceed alterqty, e.g. alterqty 50 and a new value of
        // 60 gives -10, so the old value is restored and the error shown.
        if(((BigDecimal)getValue(ALTERQTY)).subtract(newValue).compareTo(BigDecimal.ZERO) < 0) {
            //提示并退回
            this.getModel().setValue(EXISTSTOREQTY, oldValue, rowIndex);
            this.getView().showErrorNotification(ResManager.loadKDString("现有库存量不能大于下达数量", "OEMSaleOrderEditPlugin_0", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        
        // Second check also subtracts completeqty: with alterqty 50 and completeqty 20, a new
        // value of 40 gives -10 and is rejected, while 30 gives 0 and passes.
        if(((BigDecimal)getValue(ALTERQTY)).subtract(newValue).subtract((BigDecimal)getValue(COMPLETEQTY)).compareTo(BigDecimal.ZERO) < 0) {
            //提示并退回
            this.getModel().setValue(EXISTSTOREQTY, oldValue, rowIndex);
            this.getView().showErrorNotification(ResManager.loadKDString("现有库存量不能大于下达数量和累计已完工数量的差量", "OEMSaleOrderEditPlugin_1", "drp-dpa-formplugin", new Object[0]));
            return;
        }
        //计划生产数
        BigDecimal planproductqty = ((BigDecimal)getValue(ALTERQTY)).subtract(newValue);
        
        this.getModel().setValue(PLANPRODUCTQTY, planproductqty, rowIndex);
        //可交货数
        BigDecimal deliverableqty = ((BigDecimal)getValue(EXISTSTOREQTY)).add(((BigDecimal)getValue(COMPLETEQTY)));
        this.getModel().setValue(DELIVERABLEQTY, deliverableqty, rowIndex);
        
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate ao = (AbstractOperate) args.getSource();
        String key = ao.getOperateKey();
        
        switch(key) {
            // These four keys are cancelled on the form and run through OperationUtil; every other
            // operation continues unchanged.
            case "audit":
            case "unaudit": 
            case "submit":
            case "unsubmit":
               
                //取消原来的操作
                args.setCancel(true);
                //调用业务层操作
                DynamicObject saveObject = this.getModel().getDataEntity();
                // An empty result means the operation succeeded; any other text is treated as the
                // error message and shown as is.
                String result = OperationUtil.invokeOperationToStr(saveObject, key);
                if (StringUtils.isEmpty(result)) {
                    // 提示成功信息
                    this.getView().showSuccessNotification(OP.getName(key)
                            + ResManager.loadKDString("成功", "OEMSaleOrderEditPlugin_2", "drp-dpa-formplugin", new Object[0]));
                    // 刷新界面
                    this.reLoadPage();
                } else {
                    // 提示错误信息
                    this.getView().showErrorNotification(result);
                }
                break;
        }
        
        
        
    }
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the tabap control so its page switches reach tabSelected.
        this.addTabSelectListener(this, new String[]{"tabap"});
    }
    
    
    @Override
    public void tabSelected(TabSelectEvent e) {
        // 当前切换页签的Key
        String key = e.getTabKey();
        // Only the delivery and completion report pages load content; the list is opened again on
        // every switch to them.
        switch (key) {
        // 发货记录
        case PAGE_DELIVERYRECORDTB:
            this.loadDeliveryRecordTb();
            break;
        // 完工报告
        case PAGE_COMPLETEREPORTPAGE:
            this.loadCompletereportpage();
            break;
        }
    }
    
    /**
     * 判断当前选项卡是否已经加载
     * @param key
     * @return
     */
    private boolean isLoaded(String key) {
        return this.getPageCache().get("tab_" + key) != null;
    }
    
    private void loadDeliveryRecordTb() {
            // 过滤条件
            QFilter filter = new QFilter("sourcebilltype", "=", "oemorder");
            filter.and("sourcebillid", "=", this.getId().toString());
            // 构造查询参数
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bbc_order_delivery_list");
            // 在选项卡中打开
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The target key is the tab page key, so the list renders inside that page instead of
            // a new window.
            parameter.getOpenStyle().setTargetKey(PAGE_DELIVERYRECORDTB);
            // The filter goes to the embedded list in serialized form under the custom param
            // filterStr.
            parameter.setCustomParam("filterStr", filter.toSerializedString());
            // 打开查询界面
            this.getView().showForm(parameter);
    }
    
    
    /**
     * 加载完工报告
     */
    private void loadCompletereportpage() {
            // 过滤条件
            QFilter filter = new QFilter("sourcebillid", "=", getId().toString());
            // 构造查询参数
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("dpa_oemreport_list");
            // 在选项卡中打开
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(PAGE_COMPLETEREPORTPAGE);
            parameter.setCustomParam("filterStr", filter.toSerializedString());
            // 打开查询界面
            this.getView().showForm(parameter);
    }
}
