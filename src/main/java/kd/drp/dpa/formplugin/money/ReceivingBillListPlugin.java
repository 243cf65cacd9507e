/*
 * Runs the receiving bill list: it narrows rows to authorized owners and limits the customer
 * filter picker. Audited bills, whose status is "C", open in view mode from the number link or a
 * double-click. Before audit, unaudit and copy it loads the first selected bill and applies the
 * same rules as the edit form. An unsaved bill can't be audited, only bills with "isaddnew" set
 * can be unaudited, and bills with payment channel "2" can't be copied.
 */
package kd.drp.dpa.formplugin.money;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;
import kd.drp.mdr.formplugin.template.BeForeF7Template;

public class ReceivingBillListPlugin extends MdrListPlugin {

    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        if(!this.isLookup()) {
            List<QFilter> fs = e.getQFilters();
            // The authorized-owner condition is added only when no "owner.id" filter exists yet,
            // so an owner the user already chose in the filter is kept.
            Map<String, QFilter> fsMap = filter2Map(fs);
            String key = "owner.id";
            if(!fsMap.containsKey(key)){
                fs.add(new QFilter(key, "in", UserUtil.getAuthorizedOwnerIDs()));
            }
        }
    }

    /**
     * 渠道过滤数权限处理
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e){
        String key = e.getFieldName();
        switch (key) {
            case "customer.id" :
                // The customer filter picker only offers ids returned by getAuthoriedOwnerIDs().
                BeForeF7Template.fastAddListF7Filter(e, new QFilter("id", "in", this.getAuthoriedOwnerIDs()));
                break;
            default:
        }
    }

    protected  boolean isNeedCahceOwner(){
        return true;
    }

    /**
     * Opens audited bills in view mode.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only clicks on the "number" column are checked. For audited bills the default open is
        // cancelled and a "view" operation runs instead, while other statuses open normally.
        if("number".equals(args.getHyperLinkClickEvent().getFieldName())){
            Object pk= getListView().getFocusRowPkId();
            DynamicObject bill=QueryServiceHelper.queryOne(
                    "mdr_money_receivingbill","id,status",
                    new QFilter("id", "=", Long.parseLong(pk.toString())).toArray());
            if("C".equals(bill.get("status"))){
                args.setCancel(true);
                getView().invokeOperation("view");
            }
        }
    }

    /**
     * Opens audited bills in view mode.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Uses the same audited-status check as billListHyperLinkClick, applied to the
        // double-clicked row.
        ListSelectedRow row=evt.getCurrentListSelectedRow();
        Object pk=row.getPrimaryKeyValue();
        DynamicObject bill=QueryServiceHelper.queryOne(
                "mdr_money_receivingbill","id,status",
                new QFilter("id", "=", Long.parseLong(pk.toString())).toArray());
        if("C".equals(bill.get("status"))){
            evt.setCancel(true);
            getView().invokeOperation("view");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e){
        super.filterContainerInit(e);
        this.initAuthoriedOwnerFilterComboItem(e, "owner.name", false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        Object selectedOrderId = null;
        DynamicObject bill = null;
        switch (key) {
            case "save":
                break;
            case "audit":
                // Only the first selected bill is checked, even when several rows are selected.
                selectedOrderId = this.getSelectedOrderId();
                bill = BusinessDataServiceHelper
                        .loadSingle(selectedOrderId, "mdr_money_receivingbill");
                String status = bill.getString("status");
                if ("0".equals(status)) {
                    throw new KDBizException(ResManager.loadKDString("请先保存单据！","ReceivingBillListPlugin_0","drp-dpa-formplugin",new Object[0]));
                }
                break;
            case "unaudit" :
                selectedOrderId = this.getSelectedOrderId();
                bill = BusinessDataServiceHelper
                        .loadSingle(selectedOrderId, "mdr_money_receivingbill");
                // This check matches the edit form: bills linked to an order have "isaddnew"
                // cleared and are refused.
                boolean isAddNew = bill.getBoolean("isaddnew");
                if(!isAddNew){
                    throw new KDBizException(ResManager.loadKDString("非手动新增单据不能反审核！","ReceivingBillListPlugin_1","drp-dpa-formplugin",new Object[0]));
                }
                break;
            case "copy" :
                selectedOrderId = this.getSelectedOrderId();
                bill = BusinessDataServiceHelper
                        .loadSingle(selectedOrderId, "mdr_money_receivingbill");
                // Payment channel "2" marks a record that can't be copied.
                if("2".equals(bill.getString("paymentchannel"))){
                    throw new KDBizException("支付通道为退货释放的收款记录不能复制。");
                }
                break ;
            default:
                break;
        }
    }

    protected Object[] getSelectedOrderIds(boolean isSingle) {
        Object[] ids = getSelectIds();
        int size = ids.length;
        // An empty selection throws a business error. Otherwise every selected id is returned.
        if (size == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一条记录！","ReceivingBillListPlugin_2","drp-dpa-formplugin",new Object[0]));
        }
        return  ids;
    }

    protected Object getSelectedOrderId() {
        Object[] selectedOrderIds = getSelectedOrderIds(true);
        return selectedOrderIds[0];
    }
}
