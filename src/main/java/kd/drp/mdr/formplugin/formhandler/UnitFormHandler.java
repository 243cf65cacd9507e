/*
 * Converts quantities between the units of an item, loading the item from mdr_item_info on each
 * call. A quantity is first turned into base units by multiplying by the source unit's rate. It is
 * then divided by the target unit's rate. The base unit and any unit missing from unitentry count
 * as rate 1.
 */
package kd.drp.mdr.formplugin.formhandler;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商品（mdr_item_info）的计量单位：基本单位（baseunit）、辅助单位（assistunit），以及分录 unitentry 中各单位的换算率
 * （rate：1 个该单位等于多少基本单位；基本单位与未列出的单位为 1）。
 */
public class UnitFormHandler {

	/**
	 * 把数量从一个单位换算到另一个单位。
	 */
	public BigDecimal getUnitQty(Object itemId, Object fromUnitId, Object toUnitId, BigDecimal qty) {
		DynamicObject item = item(itemId);
		// One load serves both rate lookups. For example, 2 of a unit with rate 12 converted to a
		// unit with rate 6 gives 2 × 12 = 24 base, then 24 / 6 = 4.
		return divide(qty.multiply(rate(item, fromUnitId)), rate(item, toUnitId));
	}

	/**
	 * 把基本单位数量换算为该单位的数量。
	 */
	public BigDecimal getUnitQty(Object itemId, Object unitId, BigDecimal baseQty) {
		// Dividing by the unit's rate undoes getBaseQty; with rate 12, 36 base gives 3.
		return divide(baseQty, rate(item(itemId), unitId));
	}

	/**
	 * 把该单位的数量换算为基本单位数量。
	 */
	public BigDecimal getBaseQty(Object itemId, BigDecimal qty, Object unitId) {
		// Multiplying alone keeps the scale of the inputs, so 1.5 × 12.00 gives 18.000, with no
		// rounding and no stripping.
		return qty.multiply(rate(item(itemId), unitId));
	}

	/**
	 * 把辅助单位数量换算为该单位的数量。
	 */
	public BigDecimal getQtyFromAssistUnit(Object itemId, Object assistUnitId, BigDecimal assistQty, Object unitId) {
		// Delegates to the general conversion with assistQty as the source quantity.
		return getUnitQty(itemId, assistUnitId, unitId, assistQty);
	}

	public Object getBaseUnitId(Object itemId) {
		return item(itemId).get("baseunit_id");
	}

	public Object getSaleUnitId(Object itemId) {
		return item(itemId).get("saleunit_id");
	}

	/**
	 * 商品的辅助单位；没有时为 null。
	 */
	public Object getAssistUnitId(Object itemId) {
		return item(itemId).get("assistunit_id");
	}

	/**
	 * 商品可用的单位：基本单位与换算表中的单位。
	 */
	public List<Object> getUnitIdList(Object itemId) {
		DynamicObject item = item(itemId);
		List<Object> unitIds = new ArrayList<>();
		// The base unit comes first, when the item has one.
		if (item.get("baseunit_id") != null) {
			unitIds.add(item.get("baseunit_id"));
		}
		for (DynamicObject row : item.getDynamicObjectCollection("unitentry")) {
			// contains keeps the base unit from appearing twice when unitentry also lists it, and
			// skips repeated rows.
			if (!unitIds.contains(row.get("unit_id"))) {
				unitIds.add(row.get("unit_id"));
			}
		}
		return unitIds;
	}

	private static DynamicObject item(Object itemId) {
		// Loads the whole item record on every call, so each conversion costs a data-service read.
		return BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info");
	}

	private static BigDecimal rate(DynamicObject item, Object unitId) {
		for (DynamicObject row : item.getDynamicObjectCollection("unitentry")) {
			// A null unitId never matches and falls through to rate 1; when a unit appears in
			// several rows, the first row's rate is used.
			if (unitId != null && unitId.equals(row.get("unit_id"))) {
				return row.getBigDecimal("rate");
			}
		}
		return BigDecimal.ONE;
	}

	private static BigDecimal divide(BigDecimal qty, BigDecimal rate) {
		// Rounds to 16 significant digits with DECIMAL64, then strips zeros: 10 / 3 gives
		// 3.333333333333333 and 8 / 2 gives 4. A zero rate throws ArithmeticException.
		return qty.divide(rate, MathContext.DECIMAL64).stripTrailingZeros();
	}
}
