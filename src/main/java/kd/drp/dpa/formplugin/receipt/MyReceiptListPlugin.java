/*
 * Limits the list to customers the current user is authorized for. The filter panel's customer
 * combo is seeded from the authorized owners, and the list query gets a customer-in-authorized-IDs
 * filter unless the list is opened as a lookup. The customer picker in the filter panel is
 * narrowed to the same IDs, and the list reloads after the setdefault operation.
 */
package kd.drp.dpa.formplugin.receipt;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;
import kd.drp.mdr.formplugin.template.BeForeF7Template;

public class MyReceiptListPlugin extends MdrListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        initAuthoriedOwnerFilterComboItem(e, "customer.name");
    }

    // 设置基础单据列表过滤条件
    @Override
    public void setFilter (SetFilterEvent e) {
        super.setFilter(e);
        // In lookup mode no owner filter is added, so a list opened for selection shows rows of
        // every customer.
        if(!this.isLookup()) {
            List<QFilter> filterlist = e.getQFilters();
            // 只显示已授权渠道的数据
            QFilter filter = new QFilter("customer", "in", UserUtil.getAuthorizedOwnerIDs());
            filterlist.add(filter);
        }
    }
    // F7过滤
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        switch(key){
            case "customer.id":
                // Only the customer.id filter field is narrowed; other fields fall through the
                // switch with the default picker.
                BeForeF7Template.fastAddListF7Filter(e, new QFilter("id", "in", UserUtil.getAuthorizedOwnerIDs()));
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch(key){
            case "setdefault":
                // Reloading the rows makes the result of setdefault visible without a manual
                // refresh.
                this.getView().invokeOperation("refresh");
                break;
        }
    }
}
