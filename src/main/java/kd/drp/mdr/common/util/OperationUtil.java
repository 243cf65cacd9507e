/*
 * Runs a named operation on saved bills through OperationServiceHelper with default options; the
 * single-bill form wraps the bill in an array and calls the array form, and invokeOperationToStr
 * turns the result into a message.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 在后台对已保存的单据执行操作。
 */
public class OperationUtil {

	/**
	 * 执行操作：成功时为空串，否则为失败信息。
	 */
	public static String invokeOperationToStr(DynamicObject bill, String operateKey) {
		OperationResult result = invokeOperation(bill, operateKey);
		return result.isSuccess() ? "" : result.getMessage();
	}

	public static OperationResult invokeOperation(DynamicObject bill, String operateKey) {
		return invokeOperation(new DynamicObject[] { bill }, operateKey);
	}

	/**
	 * 对同一实体的多张单据执行操作。
	 */
	public static OperationResult invokeOperation(DynamicObject[] bills, String operateKey) {
		// The entity name comes from the first bill, so all bills must share one entity; an empty
		// array passes a null name.
		String entityName = bills.length == 0 ? null : bills[0].getDataEntityType().getName();
		return OperationServiceHelper.executeOperate(operateKey, entityName, bills, OperateOption.create());
	}
}
