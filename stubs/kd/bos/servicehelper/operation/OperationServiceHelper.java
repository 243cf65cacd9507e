// Stand-in of the form platform: runs an operation on stored bills. save stores them; submit
// (A to B), unsubmit (B to A), audit (B to C) and unaudit (C to B) move the status field
// (billstatus, else status) and refuse a bill in another status; others do nothing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject bill : dataEntities) {
			String field = bill.getDynamicObjectType().getProperty("billstatus") != null ? "billstatus" : "status";
			String[] move = statusMove(operationKey);
			if (move != null && !move[0].equals(bill.getString(field))) {
				result.setSuccess(false);
				result.setMessage(move[2]);
				return result;
			}
			if (move != null) {
				bill.set(field, move[1]);
			}
			if (move != null || "save".equals(operationKey)) {
				DB.save(bill);
			}
		}
		return result;
	}

	/** The status an operation starts from, the status it leaves, and its refusal; null for an operation that moves no status. */
	private static String[] statusMove(String operationKey) {
		switch (operationKey) {
		case "submit":
			return new String[] { "A", "B", "只有暂存的单据才能提交" };
		case "unsubmit":
			return new String[] { "B", "A", "只有已提交的单据才能撤销提交" };
		case "audit":
			return new String[] { "B", "C", "只有已提交的单据才能审核" };
		case "unaudit":
			return new String[] { "C", "B", "只有已审核的单据才能反审核" };
		default:
			return null;
		}
	}
}
