/*
 * Marks one delivery record signed or unsigned and saves it.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发货记录（bbc_delivery_record）的签收。
 */
public class DeliveryUtil {

	/**
	 * 按各发货明细的签收数量与反馈签收（sign 为 true，signstatus 置 1）或取消签收（signstatus 置 0），并保存发货记录。
	 */
	public static void sign(DynamicObject deliveryRecord, boolean sign) {
		// Only signstatus is set before the save; no other field of the record is touched.
		deliveryRecord.set("signstatus", sign ? "1" : "0");
		SaveServiceHelper.save(new DynamicObject[] { deliveryRecord });
	}
}
