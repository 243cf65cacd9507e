/*
 * Reads the single balance row for one customer under one supplying channel, loading only the
 * balance, usable and occupied fields.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资金余额（mdr_balance）：客户（customer）在供货渠道（owner）的余额 balance、可用 usable 与占用 occupied。
 */
public class BalanceUtil {

	/**
	 * 客户在供货渠道的资金余额；没有时 newIfNone 为 true 则为各金额为 0 的新记录，否则为 null。
	 */
	public static DynamicObject getBalanceInfo(Object owner, Object customer, boolean newIfNone) {
		QFilter filter = new QFilter("owner", "=", owner).and("customer", "=", customer);
		DynamicObject balance = BusinessDataServiceHelper.loadSingle("mdr_balance", "balance,usable,occupied", filter.toArray());
		// A found row is returned as is; with none, newIfNone false returns that null and true
		// returns a fresh record that is not saved here.
		return balance != null || !newIfNone ? balance : BusinessDataServiceHelper.newDynamicObject("mdr_balance");
	}
}
