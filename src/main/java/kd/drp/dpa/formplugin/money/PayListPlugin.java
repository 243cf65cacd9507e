/*
 * Restricts a payment list to the current user's channels and fills its filter drop-downs.
 * setFilter appends a condition so that rows only show when their contacts customer is among
 * UserUtil.getOwnerIDs(). filterContainerInit replaces the choices of the "owner.name" common
 * filter with customers built by getCustomerComboItem. It then lets the inherited helper prepare
 * the "contactscustomer.name" filter. Hyperlink clicks and row double-clicks are cancelled, so
 * rows never open from the list.
 */
package kd.drp.dpa.formplugin.money;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

public class PayListPlugin extends MdrListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // The condition is added to the filters already in the event, so it narrows the list
        // further rather than replacing earlier conditions.
        QFilter f=new QFilter("contactscustomer.id", "in", UserUtil.getOwnerIDs());// 只能看自己渠道的数据
        qFilters.add(f);
        e.setQFilters(qFilters);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        String ownerFilterkey = "owner.name";
        List<FilterColumn> columns = e.getFilterContainerInitEvent().getCommonFilterColumns();
        // Only the first common column whose field is "owner.name" gets new choices. If no such
        // column exists, the choices are left as they were.
        for(FilterColumn column : columns){
            if(ownerFilterkey.equals(column.getFieldName())){
                CommonFilterColumn col = (CommonFilterColumn)column;
                List<ComboItem> comboItems = getCustomerComboItem();
                col.setComboItems(comboItems);
                break;
            }
        }
        initOwnerFilterComboItem(e, "contactscustomer.name");
    }
    
    /**
     * Merges CustomerUtil.getAuthOwnerIDs(...) for every id from getOwnerIDs() into one set, so an
     * id shared by several owners yields one item. For example, owners 1 and 2 that both authorize
     * customer 5 give a single item for 5. The matching mdr_customer rows become combo items whose
     * id and value are the customer id as a string and whose caption is the name.
     */
    protected  List<ComboItem>  getCustomerComboItem(){
        List<ComboItem> comboItems = new ArrayList<>();
        Set<Object> ownerIDs = new HashSet<>();
        for(Object customerid : getOwnerIDs()){
            ownerIDs.addAll(CustomerUtil.getAuthOwnerIDs(customerid));
        }
        QFilter f = new QFilter("id","in",ownerIDs);
        DynamicObjectCollection owners = QueryServiceHelper.query("mdr_customer","id,name",f.toArray());
        ComboItem item = null;
        for(DynamicObject owner : owners){
            item = new ComboItem();
            item.setId(String.valueOf(owner.get("id")));
            item.setValue(String.valueOf(owner.get("id")));
            item.setCaption(new LocaleString(owner.getString("name")));
            comboItems.add(item);
        }
        return comboItems;
    }

    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // Cancelling stops the default open action, so a link in the list does not open the bill.
        evt.setCancel(true);
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }
}
