/*
 * Checks the return-request list through Portal, acting as user 7. The first test expects the list
 * to show only the signed-in user's requests, and to refuse invalidation when the selection holds
 * a request that is not saved. For a saved request it expects a confirm form asking for a reason,
 * then a new status and the reason once that form answers. The second test checks which status a
 * request form opens in from the list.
 */
package kd.drp.dpa.formplugin.returnorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class ReturnOrderReqListPluginTest {

	/**
	 * The return-request entity key, used to store requests, to open the list and to find the
	 * request form the list opens as a child.
	 */
	private static final String REQ = "mdr_returnorder_req";

	@Test
	void theListShowsTheUsersRequestsAndInvalidatesChosenSavedOnesWithAReason() {
		Portal.signIn(7L);
		DynamicObject shop = Portal.channel("shop", true);
		DynamicObject saved = Portal.store(REQ, "billstatus", "A", "customer", shop);
		DynamicObject audited = Portal.store(REQ, "billstatus", "C", "customer", shop);
		// A saved request of a customer that is not one of user 7's channels, so it is expected to
		// be missing from the rows.
		Portal.store(REQ, "billstatus", "A", "customer", Portal.store("mdr_customer", "name", "other"));

		ListView list = Portal.list(REQ);
		assertEquals(Arrays.asList(saved.getPkValue(), audited.getPkValue()), Portal.pks(list.getRows()));
		list.select(saved.getPkValue(), audited.getPkValue());
		// With the audited request selected too, no confirm form opens, and the first of the
		// messages checked at the end is expected here.
		list.invokeOperation("invalid");
		assertNull(list.getChild("mdr_operate_confirm"));
		list.select(saved.getPkValue());
		list.invokeOperation("invalid");
		FormView confirm = list.getChild("mdr_operate_confirm");
		assertEquals("请填写作废原因！", confirm.getFormShowParameter().getCustomParam("message"));

		Map<String, Object> answer = new HashMap<>();
		answer.put("isconfirm", "true");
		answer.put("remark", "ordered twice");
		// Only after the answer is handed back and the confirm form is closed is the saved request
		// expected at status D with the remark as its reason, while the audited one stays at C.
		confirm.returnDataToParent(answer);
		confirm.close();
		assertEquals(Arrays.asList("D", "C"), Portal.values(list.getRows(), "billstatus"));
		assertEquals("ordered twice", list.getRows().get(0).get("invalidreason"));
		assertEquals(Arrays.asList("选择执行数据行中，单据状态必须全是暂存状态才能作废！", "作废成功"), list.getMessages());
	}

	@Test
	void aSavedRequestOpensForEditingAndAnyOtherReadOnly() {
		Portal.signIn(7L);
		DynamicObject shop = Portal.channel("shop", true);
		DynamicObject saved = Portal.store(REQ, "billstatus", "A", "customer", shop);
		DynamicObject audited = Portal.store(REQ, "billstatus", "C", "customer", shop);

		ListView list = Portal.list(REQ);
		list.hyperLinkClick("billlistap", "billno", saved.getPkValue());
		assertEquals(OperationStatus.EDIT, list.getChild(REQ).getFormShowParameter().getStatus());
		list.hyperLinkClick("billlistap", "billno", audited.getPkValue());
		assertEquals(OperationStatus.VIEW, list.getChild(REQ).getFormShowParameter().getStatus());
	}
}
