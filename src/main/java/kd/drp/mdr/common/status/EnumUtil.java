/*
 * Finds an enum constant from its stored flag.
 */
package kd.drp.mdr.common.status;

import kd.drp.mdr.common.constants.SaleOrderEntryType;

/**
 * 由取值找枚举。
 */
public class EnumUtil {

	/**
	 * 分录类型（entrytype 的取值）对应的 SaleOrderEntryType；没有时为 null。
	 */
	public static SaleOrderEntryType toSaleOrderEntryType(String flagStr) {
		// Searches the three types in turn; a null or unknown flag returns null.
		for (SaleOrderEntryType type : SaleOrderEntryType.values()) {
			if (type.getFlagStr().equals(flagStr)) {
				return type;
			}
		}
		return null;
	}
}
