/*
 * Chooses the confirmation text shown before an order operation.
 */
package kd.drp.mdr.common.handler;

import kd.bos.dataentity.resource.ResManager;

/**
 * 订单操作的提示与日志。
 */
public class OrderOperateLogHandler {

	/**
	 * 执行订单操作前请用户确认的提示。
	 */
	public static String getOpMessage(String operateKey) {
		// Only withdraw has its own text; any other key gets the generic prompt. A null key
		// throws.
		switch (operateKey) {
		case "withdraw":
			return ResManager.loadKDString("确认撤销订单？", "OrderOperateLogHandler_0", "drp-mdr-common");
		default:
			return ResManager.loadKDString("确认执行该操作？", "OrderOperateLogHandler_1", "drp-mdr-common");
		}
	}
}
