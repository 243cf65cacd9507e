package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class ReceivingBillListPluginTest {

	private static final String BILL = "mdr_money_receivingbill";

	/**
	 * Bills of an owner the user is not authorized for (R3) are hidden. The first filter column's
	 * first item is the user's channel id as a string.
	 */
	@Test
	void showsTheAuthorizedOwnersBillsAndOpensAFinishedOneReadOnly() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		DynamicObject audited = Portal.store(BILL, "number", "R1", "owner", mine, "status", "C");
		DynamicObject saved = Portal.store(BILL, "number", "R2", "owner", mine, "status", "B");
		Portal.store(BILL, "number", "R3", "owner", other, "status", "B");

		ListView list = Portal.list(BILL);
		assertEquals(Arrays.asList(audited.getPkValue(), saved.getPkValue()), Portal.pks(list.getRows()));
		assertEquals(String.valueOf(mine.getPkValue()), ((CommonFilterColumn) list.getFilterColumns().get(0)).getComboItems().get(0).getValue());

		// A status C bill opens read-only and a status B bill opens for edit.
		list.hyperLinkClick("billlistap", "number", audited.getPkValue());
		assertEquals(OperationStatus.VIEW, list.getChild(BILL).getStatus());
		list.hyperLinkClick("billlistap", "number", saved.getPkValue());
		assertEquals(OperationStatus.EDIT, list.getChild(BILL).getStatus());

		FormView bill = list.getChild(BILL);
		// Auditing from the edit form closes it, posts the success message to the list and leaves
		// both rows at status C.
		bill.invokeOperation("audit");
		assertTrue(bill.isClosed());
		assertEquals("收款单审核成功！", list.getMessages().get(0));
		assertEquals(Arrays.asList("C", "C"), Portal.values(list.getRows(), "status"));
	}

	/**
	 * Each refused operation adds one message, in order. Audit of the status 0 bill asks for a
	 * save first. Unaudit of a bill stored without isaddnew is refused. Copy of the bill with
	 * paymentchannel 2 is refused. Audit with nothing selected asks for one record. Statuses stay
	 * unchanged and no child view opens.
	 */
	@Test
	void auditUnauditAndCopyOfTheSelectedBillAreRefusedAsTheRulesSay() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject unsaved = Portal.store(BILL, "owner", mine, "status", "0");
		DynamicObject manual = Portal.store(BILL, "owner", mine, "status", "C");
		DynamicObject released = Portal.store(BILL, "owner", mine, "status", "B", "paymentchannel", "2", "isaddnew", true);

		ListView list = Portal.list(BILL);
		list.select(unsaved.getPkValue());
		list.invokeOperation("audit");
		list.select(manual.getPkValue());
		list.invokeOperation("unaudit");
		list.select(released.getPkValue());
		list.invokeOperation("copy");
		list.select();
		list.invokeOperation("audit");
		assertEquals(Arrays.asList("请先保存单据！", "非手动新增单据不能反审核！", "支付通道为退货释放的收款记录不能复制。", "请选择一条记录！"), list.getMessages());
		assertEquals(Arrays.asList("0", "C", "B"), Portal.values(list.getRows(), "status"));
		assertTrue(list.getChildren().isEmpty());
	}
}
