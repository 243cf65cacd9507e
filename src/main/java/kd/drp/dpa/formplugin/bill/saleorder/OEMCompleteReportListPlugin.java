/*
 * Limits the OEM completion report list to the owners that UserUtil.getOwnerIDs returns for the
 * current user. Every list query gets a delivery.id in-filter, and the filter panel's F7 for
 * delivery.id gets an id in-filter with the same owner ids.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

/**
 * OEM生产完工报告单列表插件
 */
public class OEMCompleteReportListPlugin extends MdrListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {

        super.filterContainerInit(e);

        // Sets up the owner choices of the filter panel, shown by delivery.name.
        initOwnerFilterComboItem(e, "delivery.name");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> fs = e.getQFilters();
        //按当前用户的货主过滤
        QFilter filter = new QFilter("delivery.id", "in", UserUtil.getOwnerIDs());
        // Added after super.setFilter, so it narrows whatever filters the base class has already
        // put in.
        fs.add(filter);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String key = e.getFieldName();
        switch (key) {
            case "delivery.id":
                List<QFilter> filters = e.getCustomQFilters();
                // Creates and attaches a list when the event has none, so the owner filter below
                // is not dropped.
                if (filters == null) {
                    filters = new ArrayList<>();
                    e.setCustomQFilters(filters);
                }
                filters.add(new QFilter("id", "in", UserUtil.getOwnerIDs()));
                break;
        }

        // Called after the owner filter is added, so the base class sees it.
        super.filterContainerBeforeF7Select(e);
    }

}
