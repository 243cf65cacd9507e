/*
 * Edit form for a customer address. On save or save-and-new, detailaddress is rebuilt from the
 * administrative division's full name followed by address2. The customer picker lists only enabled
 * customers among the current user's owner IDs. On a new form the customer defaults to the first
 * owner and is locked when there is only one.
 */
package kd.drp.dpa.formplugin.customer;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrBasePlugin;

public class MyAddressEditPlugin extends MdrBasePlugin implements BeforeF7SelectListener {

	public static final String ADDRESS = "address";
	public static final String DETAILADDRESS = "detailaddress";

	public static final String TELEPHONE = "telephone";
	public static final String ADDRESS2 = "address2";
	public static final String SAVE = "save";
	public static final String SAVEANDNEW = "saveandnew";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addF7Listener(this, new String[] { "customer" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only these two operation keys rebuild the address; every other operation passes through
		// untouched.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case SAVE:
		case SAVEANDNEW:
			mergeAddress();
			break;
		}

	}

	private void mergeAddress() {

		Object address = getModel().getValue(ADDRESS);
		String addressFullName = getAdminDivisionName(address);
		Object address2 = getModel().getValue(ADDRESS2);
		getModel().setValue(DETAILADDRESS, addressFullName + address2);

	}

	private static String getAdminDivisionName(Object adminId) {
		// A null or blank division yields an empty prefix, so detailaddress is then just address2.
		if (adminId == null || adminId.toString().trim().length() == 0) {
			return "";
		}

		DynamicObject adminDivision = QueryServiceHelper.queryOne("bd_admindivision", "fullname",
				new QFilter("id", "=", Long.valueOf(adminId.toString())).toArray());
		if (adminDivision == null) {
			return "";
		}
		String fullName = adminDivision.getString("fullname");
		if (StringUtils.isEmpty(fullName)) {
			return "";
		}
		// Underscores are stripped, so a full name "A_B_C" becomes "ABC" before address2 is
		// appended.
		return fullName.replaceAll("_", "");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key) {
		case "customer":
			F7Utils.addF7Filter(e, getCustomerFilter());// 客户
			break;

		}

	}

	private QFilter getCustomerFilter() {
		QFilter fs = F7Utils.getEnableFilter();
		List<Object> ownerids = UserUtil.getOwnerIDs();
		return fs.and("id", "in", ownerids);
	}

	@Override
	protected void initDefaultValues() {
		initCustomer();
	}

	private void initCustomer() {
		List<Object> ownerIds = UserUtil.getOwnerIDs();
		// With one owner the field is set and locked; with several the first is preselected but
		// stays editable; with none it is left empty.
		if (ownerIds.size() == 1) {
			setCustomerF7Value(ownerIds.get(0));
			setUnEnable(new String[] { "customer" });
		} else {
			if (ownerIds.size() > 1)
				setCustomerF7Value(ownerIds.get(0));
		}

	}
}
