/*
 * Checks that an auxiliary attribute fits an item, throwing a business exception with a localized
 * message at the first rule broken.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务校验。
 */
public class BizValidateUtils {

	/**
	 * 启用辅助属性（hasattr）的商品必须有辅助属性：没有时为 false。
	 */
	public static boolean itemAttrNullValidate(Object itemId, DynamicObject attr) {
		// The item is loaded only when attr is null, since a present attr short-circuits the
		// check.
		return attr != null || !BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info").getBoolean("hasattr");
	}

	/**
	 * 辅助属性须为该商品的辅助属性值，启用辅助属性的商品必须有。
	 */
	public static void itemAttrValidate(Object itemId, DynamicObject attr) {
		if (!itemAttrNullValidate(itemId, attr)) {
			throw new KDBizException(ResManager.loadKDString("商品开启辅助属性，辅助属性不能为空。", "BizValidateUtils_0", "drp-mdr-common"));
		}
		// Runs only after the null check passes; the ids are compared with equals, so both must
		// share one boxed type.
		if (attr != null && !itemId.equals(attr.get("item_id"))) {
			throw new KDBizException(ResManager.loadKDString("辅助属性不属于该商品。", "BizValidateUtils_1", "drp-mdr-common"));
		}
	}
}
