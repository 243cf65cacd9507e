package kd.drp.mdr.common.util;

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
	 * 渠道云版本（channelversion）。
	 */
	public static String getChannelVersion() {
		return getValue("channelversion");
	}

	private static boolean isOn(String number) {
		String value = getValue(number);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	private static String getValue(String number) {
		DynamicObject param = QueryServiceHelper.queryOne("mdr_sysparam", "value", new QFilter("number", "=", number).toArray());
		return param == null ? null : param.getString("value");
	}
}
