/*
 * Picks a unit price by scanning every price row of an owner, item and unit and keeping the most
 * specific one in force. The six-argument getItemPrice uses the current time, the seven-argument
 * one maps a missing row to zero, and PricePolicyUtil reads the lowest price from the same row.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品价格（mdr_item_price）：供货渠道（owner）对要货渠道（customer，空则对全部）的商品、单位、辅助属性（空则不限）的单价，
 * 起订数量（fromqty）起、生效日期（startdate 至 enddate，空则不限）内有效。
 */
public class PriceUtil {

	public static BigDecimal getItemPrice(Object owner, Object customer, Object itemId, Object unitId, Object attrId, BigDecimal qty) {
		return getItemPrice(owner, customer, itemId, unitId, attrId, qty, new Date());
	}

	/**
	 * 有效价格中最具体的一个（见 getPriceRow）的单价；没有价格时为 0。
	 */
	public static BigDecimal getItemPrice(Object owner, Object customer, Object itemId, Object unitId, Object attrId, BigDecimal qty, Date date) {
		DynamicObject row = getPriceRow(owner, customer, itemId, unitId, attrId, qty, date);
		return row == null ? BigDecimal.ZERO : (BigDecimal) row.get("price");
	}

	/**
	 * 有效价格中最具体的一个（指定要货渠道的先于不指定的，指定辅助属性的先于不指定的，起订数量大的先于小的）；没有时为 null。
	 * 没有日期（行还没有交货日期）时取今天的价格。
	 */
	static DynamicObject getPriceRow(Object owner, Object customer, Object itemId, Object unitId, Object attrId, BigDecimal qty, Date date) {
		Date day = date == null ? new Date() : date;
		QFilter filter = new QFilter("owner", "=", owner).and("item", "=", itemId).and("unit", "=", unitId);
		DynamicObject found = null;
		int best = -1;
		BigDecimal bestFrom = null;
		for (DynamicObject row : QueryServiceHelper.query("mdr_item_price", "customer,assistattr,fromqty,startdate,enddate,price,lowestprice", filter.toArray())) {
			Date start = (Date) row.get("startdate");
			Date end = (Date) row.get("enddate");
			BigDecimal from = (BigDecimal) row.get("fromqty");
			// Start and end are inclusive and compared with day including its time of day; a null
			// qty skips the quantity check.
			boolean inForce = (start == null || !start.after(day)) && (end == null || !end.before(day)) && (qty == null || from.compareTo(qty) <= 0);
			boolean forCustomer = customer != null && customer.equals(row.get("customer"));
			boolean forAttr = attrId != null && attrId.equals(row.get("assistattr"));
			if (inForce && (forCustomer || row.get("customer") == null) && (forAttr || row.get("assistattr") == null)) {
				// Customer match outweighs attribute match: customer-only scores 2 and beats
				// attribute-only at 1; both score 3, neither 0.
				int rank = (forCustomer ? 2 : 0) + (forAttr ? 1 : 0);
				// The first candidate always wins because rank is at least 0 against -1, so
				// bestFrom is never read while null; equal ranks go to the larger fromqty, e.g. 10
				// beats 5.
				if (rank > best || rank == best && from.compareTo(bestFrom) > 0) {
					best = rank;
					bestFrom = from;
					found = row;
				}
			}
		}
		return found;
	}
}
