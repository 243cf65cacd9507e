// Stand-in of the form platform: rates of exchange-rate tables (bd_exrate: a table, from currency
// orgcur to currency cur, the rate excval, in force from effectdate).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	/** The rate in force on the date: the latest one from then or before; null where there is none. */
	public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurId, Long tgtCurId, Date date) {
		QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("orgcur", "=", srcCurId).and("cur", "=", tgtCurId)
				.and("effectdate", "<=", date);
		DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc");
		return rates.isEmpty() ? null : (BigDecimal) rates.get(0).get("excval");
	}
}
