/*
 * Direction flags for converting between an item's main-unit and assistant-unit quantities.
 * getConversionFor returns the stored letter.
 */
package kd.drp.mdr.common.item;

/**
 * 商品主辅单位数量的换算方向（conversionfor 的取值）。
 */
public enum ConversionDirection {

	/** 双向换算 */
	FOR_EACH("A"),
	/** 由主单位数量换算辅助单位数量 */
	FOR_ASSISTUNIT("B"),
	/** 由辅助单位数量换算主单位数量 */
	FOR_MWASUREUNIT("C");

	private final String conversionFor;

	ConversionDirection(String conversionFor) {
		this.conversionFor = conversionFor;
	}

	public String getConversionFor() {
		return conversionFor;
	}
}
