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
		OperationResult result = OperationServiceHelper.executeOperate(operateKey, bill.getDataEntityType().getName(),
				new DynamicObject[] { bill }, OperateOption.create());
		return result.isSuccess() ? "" : result.getMessage();
	}
}
