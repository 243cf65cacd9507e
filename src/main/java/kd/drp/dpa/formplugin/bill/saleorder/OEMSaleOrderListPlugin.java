/*
 * Configures the OEM sales order list. Both the list rows and the choices in the sendcustomer
 * filter are limited to the owner ids returned by UserUtil.getOwnerIDs. After a successful
 * inventoryreport operation it opens the first selected order in a new main tab in audit status.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

/**
 * @Description: OEM销售订单列表插件
 */
public class OEMSaleOrderListPlugin extends MdrListPlugin {

    public static final String PRODUCT_STATUS ="productstatus";
    
    public static final String SEND_STATUS = "sendstatus";
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // 根据当前用户的权限过滤所有者的选择范围
        this.initOwnerFilterComboItem(e, "sendcustomer.name");
        
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        
        List<QFilter> fs = e.getQFilters();
        // Every list query gets this owner restriction on sendcustomer.id, on top of whatever the
        // base class put into the filter list.
        QFilter filter = new QFilter("sendcustomer.id", "in", UserUtil.getOwnerIDs());
        fs.add(filter);
        
    }
    
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        
        switch(key) {
            case "sendcustomer.id" : 
                // The event may carry no custom filter list; a new one is created and attached so
                // the added filter is kept.
                List<QFilter> filters = e.getCustomQFilters();
                if (filters == null) {
                    filters = new ArrayList<QFilter>();
                    e.setCustomQFilters(filters);
                }
                filters.add(new QFilter("id", "in", UserUtil.getOwnerIDs()));
                
                break;
            
        }
        // The base class runs after the owner filter has been added.
        super.filterContainerBeforeF7Select(e);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        AbstractOperate ao = (AbstractOperate) e.getSource();
        String key = ao.getOperateKey();
       switch(key) {
            case "inventoryreport" : 
                // A failed operation opens nothing.
                if(!e.getOperationResult().isSuccess()) {
                    return;
                }
                // At least one row must be selected; only the first selected id is opened.
                Object[] pkId = this.getSelectedIds(true);
                
                BillShowParameter billparameter = new BillShowParameter();
                // The order opens in audit status, in a new tab of the main page.
                billparameter.setBillStatus(BillOperationStatus.AUDIT);
                billparameter.setFormId("dpa_oem_saleorder");
                billparameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billparameter.setPkId(pkId[0]);
                this.getView().showForm(billparameter);
                
                
        }
        
        
        
    }
    
}
