/*
 * Reads global switches and values from the system parameter entity by number. Every getter
 * queries the database on each call with no caching; the switches go through isOn, which treats
 * "1" or "true" in any case as on and anything else, including a missing row, as off.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数：mdr_sysparam 中按参数标识（number）存放的值（value）。
 */
public class SysParamsUtil {

	/**
	 * 是否启用分货流程（isdispatch）。
	 */
	public static boolean isDispatch() {
		return isOn("isdispatch");
	}

	/**
	 * 订单应收是否需要客户确认（isneedconfirmorderamount）。
	 */
	public static boolean isNeedConfirmOrderAmount() {
		return isOn("isneedconfirmorderamount");
	}

	/**
	 * 是否严格控制订货批量（isorderquantitystrongcontrol）：不合规则的数量改为建议数量。
	 */
	public static boolean isOrderQuantityStrongControl() {
		return isOn("isorderquantitystrongcontrol");
	}

	/**
	 * 是否启用仓库规则（isusewarehouserule）：订单仓库取自仓库规则（见 WarehouseRuleUtil）。
	 */
	public static Boolean isUseWareHouseRule() {
		// The return type is boxed, but the value is never null because isOn returns a primitive.
		return isOn("isusewarehouserule");
	}

	/**
	 * 是否按确认交货日期取价（ispricebyconfirmarrivedate），否则按当前日期。
	 */
	public static boolean isPriceByConfirmarrivedate() {
		return isOn("ispricebyconfirmarrivedate");
	}

	/**
	 * 是否启用促销（isusepromotion）。
	 */
	public static boolean isUsePromotion() {
		return isOn("isusepromotion");
	}

	/**
	 * 变更中的订单改价时是否重置原价（isalterpriceresetprice）。
	 */
	public static boolean isAlterPriceResetPrice() {
		return isOn("isalterpriceresetprice");
	}

	/**
	 * 渠道云版本（channelversion）。
	 */
	public static String getChannelVersion() {
		return getValue("channelversion");
	}

	/**
	 * 订单行的默认税率（defaulttaxrate，百分数）；没有设置时为 0。
	 */
	public static BigDecimal getDefaultTaxRate() {
		String value = getValue("defaulttaxrate");
		// Text that is not a number makes BigDecimal throw NumberFormatException.
		return value == null ? BigDecimal.ZERO : new BigDecimal(value);
	}

	private static boolean isOn(String number) {
		String value = getValue(number);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	private static String getValue(String number) {
		DynamicObject param = QueryServiceHelper.queryOne("mdr_sysparam", "value", new QFilter("number", "=", number).toArray());
		// A missing row gives null, which isOn treats as off, getDefaultTaxRate as zero, and
		// getChannelVersion passes on.
		return param == null ? null : param.getString("value");
	}
}
