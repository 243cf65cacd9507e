/*
 * Gives the lowest allowed price from the same row PriceUtil.getPriceRow picks for the unit price,
 * so both prices come from one rule.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 价格政策：商品价格（mdr_item_price）上的最低价（lowestprice），与 PriceUtil 取同一条价格。
 */
public class PricePolicyUtil {

	/**
	 * 有效价格中最具体的一个的最低价（同 PriceUtil.getItemPrice）；没有价格时为 null。
	 */
	public static BigDecimal getLowestPrice(Object owner, Object customer, Object itemId, Object unitId, Object attrId, BigDecimal qty, Date date) {
		DynamicObject row = PriceUtil.getPriceRow(owner, customer, itemId, unitId, attrId, qty, date);
		// The cast passes on whatever lowestprice holds, null included.
		return row == null ? null : (BigDecimal) row.get("lowestprice");
	}
}
