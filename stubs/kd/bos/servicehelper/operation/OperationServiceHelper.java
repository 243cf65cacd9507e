// Stand-in of the form platform: runs an operation on stored bills. save stores them; an entity's
// metadata may say which field an operation moves from which value to which (op.KEY=field:from>to,
// read through the table it is stored with); else submit (A to B), unsubmit (B to A), audit (B to
// C) and unaudit (C to B) move the status field (billstatus, else status). A bill in another
// status is refused; delete removes the bills; other operations do nothing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject bill : dataEntities) {
			String[] move = statusMove(bill.getDynamicObjectType(), operationKey);
			String field = move == null ? null : move[3];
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
			} else if ("delete".equals(operationKey)) {
				DeleteServiceHelper.delete(bill.getDynamicObjectType(), new Object[] { bill.getPkValue() });
			}
		}
		return result;
	}

	/** The status an operation starts from, the status it leaves, its refusal and the status field; null for an operation that moves no status. */
	private static String[] statusMove(DynamicObjectType type, String operationKey) {
		for (String id = type.getName(); id != null; id = EntityMetadataCache.getMetadata(id).getProperty("table")) {
			String move = EntityMetadataCache.getMetadata(id).getProperty("op." + operationKey);
			if (move != null) {
				String[] parts = move.split("[:>]");
				return new String[] { parts[1], parts[2], "单据状态不符，不能执行该操作", parts[0] };
			}
		}
		String field = type.getProperty("billstatus") != null ? "billstatus" : "status";
		if (type.getProperty(field) == null) {
			return null;
		}
		switch (operationKey) {
		case "submit":
			return new String[] { "A", "B", "只有暂存的单据才能提交", field };
		case "unsubmit":
			return new String[] { "B", "A", "只有已提交的单据才能撤销提交", field };
		case "audit":
			return new String[] { "B", "C", "只有已提交的单据才能审核", field };
		case "unaudit":
			return new String[] { "C", "B", "只有已审核的单据才能反审核", field };
		default:
			return null;
		}
	}
}
