/*
 * Looks up an organisation's base currency and exchange-rate table through the accounting-system
 * row whose accounting org is that organisation. Both getters share one query-then-load helper.
 * Rates themselves come from the platform's base-data service.
 */
package kd.drp.dbd.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别与汇率：组织的本位币与汇率表取自以它为核算组织（baseacctorg）的核算体系（bd_accountingsys_base），汇率取自汇率表。
 */
public class CurrencyHelper {

	/**
	 * 组织的本位币；没有核算体系时为 null。
	 */
	public static DynamicObject getCurrency(Long orgId) {
		return accountingSystemValue(orgId, "basecurrrency", "bd_currency");
	}

	/**
	 * 组织的汇率表；没有核算体系时为 null。
	 */
	public static DynamicObject getExRateTable(Long orgId) {
		return accountingSystemValue(orgId, "exratetable", "bd_exratetable");
	}

	/**
	 * 汇率表中原币对本位币在业务日期生效的汇率：生效日期不晚于业务日期的最新一条；同一币别为 1，没有时为 null。
	 */
	public static BigDecimal getExChangeRate(Long srcCurId, Long localCurId, Long exRateTableId, Date bizDate) {
		// srcCurId must be non-null. When the two ids are equal the method returns 1 without a
		// table lookup, so exRateTableId may be null in that case.
		if (srcCurId.equals(localCurId)) {
			return BigDecimal.ONE;
		}
		return BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, localCurId, bizDate);
	}

	private static DynamicObject accountingSystemValue(Long orgId, String field, String entityName) {
		// Only the requested field is selected. Its value is a record id, which is then loaded in
		// full as entityName.
		DynamicObject system = QueryServiceHelper.queryOne("bd_accountingsys_base", field, new QFilter("baseacctorg", "=", orgId).toArray());
		return system == null || system.get(field) == null ? null : BusinessDataServiceHelper.loadSingle(system.get(field), entityName);
	}
}
