/*
 * Limits the mobile list to records whose "order" field equals the "orderid" custom parameter from
 * the opener, adding this filter each time the list gathers its filters.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.formplugin.MdrListMobPlugin;

public class MoneyReceivedRecordListMobPlugin extends MdrListMobPlugin {
    public void setFilter(SetFilterEvent e) {
        createFilter(e);
    }

    private void createFilter(SetFilterEvent e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object orderid = fsp.getCustomParam("orderid");
        List<QFilter> fs = e.getQFilters();
        // The filter is added to the event's own list, so it combines with any filters already in
        // that list.
        fs.add(new QFilter("order", "=", orderid));
    }
}
