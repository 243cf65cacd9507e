/*
 * Maps operation keys to localized display names.
 */
package kd.drp.mdr.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作。
 */
public class OP {

	/**
	 * 操作的显示名称；未知的操作为其标识。
	 */
	public static String getName(String operateKey) {
		// operateKey must be non-null, because a switch on a null string throws. Any key not
		// listed, for example "save", is returned as its own name.
		switch (operateKey) {
		case "submit":
			return ResManager.loadKDString("提交", "OP_0", "drp-mdr-common");
		case "unsubmit":
			return ResManager.loadKDString("撤销提交", "OP_1", "drp-mdr-common");
		case "audit":
			return ResManager.loadKDString("审核", "OP_2", "drp-mdr-common");
		case "unaudit":
			return ResManager.loadKDString("反审核", "OP_3", "drp-mdr-common");
		default:
			return operateKey;
		}
	}
}
