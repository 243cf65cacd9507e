/*
 * Immutable holder of item, unit and attribute ids. It does not override equals or hashCode, so
 * sets of it compare by identity.
 */
package kd.drp.mdr.common.model.dpm;

/**
 * 促销中的一个商品：商品、单位与辅助属性。
 */
public class DetailItemInfo {

	private final Object itemid;
	private final Object unitid;
	private final Object attrid;

	public DetailItemInfo(Object itemid, Object unitid, Object attrid) {
		this.itemid = itemid;
		this.unitid = unitid;
		this.attrid = attrid;
	}

	public Object getItemid() {
		return itemid;
	}

	public Object getUnitid() {
		return unitid;
	}

	public Object getAttrid() {
		return attrid;
	}
}
