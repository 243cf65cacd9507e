package kd.drp.mdr.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 价格政策：商品价格（mdr_item_price）上的最低价（lowestprice），与 PriceUtil 取同一条价格。
 */
public class PricePolicyUtil {

	/**
	 * 有效价格中最具体的一个的最低价（同 PriceUtil.getItemPrice）；没有价格时为 null。
	 */
	public static BigDecimal getLowestPrice(Object owner, Object customer, Object itemId, Object unitId, Object attrId, BigDecimal qty, Date date) {
		QFilter filter = new QFilter("owner", "=", owner).and("item", "=", itemId).and("unit", "=", unitId);
		BigDecimal lowestPrice = null;
		int best = -1;
		BigDecimal bestFrom = null;
		for (DynamicObject row : QueryServiceHelper.query("mdr_item_price", "customer,assistattr,fromqty,startdate,enddate,lowestprice", filter.toArray())) {
			Date start = (Date) row.get("startdate");
			Date end = (Date) row.get("enddate");
			BigDecimal from = (BigDecimal) row.get("fromqty");
			boolean inForce = (start == null || !start.after(date)) && (end == null || !end.before(date)) && (qty == null || from.compareTo(qty) <= 0);
			boolean forCustomer = customer != null && customer.equals(row.get("customer"));
			boolean forAttr = attrId != null && attrId.equals(row.get("assistattr"));
			if (inForce && (forCustomer || row.get("customer") == null) && (forAttr || row.get("assistattr") == null)) {
				int rank = (forCustomer ? 2 : 0) + (forAttr ? 1 : 0);
				if (rank > best || rank == best && from.compareTo(bestFrom) > 0) {
					best = rank;
					bestFrom = from;
					lowestPrice = (BigDecimal) row.get("lowestprice");
				}
			}
		}
		return lowestPrice;
	}
}
