/*
 * Limits the address list to rows whose customer is among the current user's owner IDs, and adds
 * an owner filter on customer name to the filter panel.
 */
package kd.drp.dpa.formplugin.customer;

import java.util.List;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrListPlugin;

public class MyAddressListplugin extends MdrListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		initOwnerFilterComboItem(e, "customer.name");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filterlist = e.getQFilters();
		QFilter filter = new QFilter("customer", "in", UserUtil.getOwnerIDs());
		filterlist.add(filter);

	}
}
