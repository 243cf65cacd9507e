/*
 * Tests the mobile purchase order list. It shows only the signed-in user's channel orders and
 * opens an order read only from its number. The debt page opens only for an order whose status
 * allows it. Invalid takes a reason from a page and marks the order "I", and order evaluate opens
 * the evaluation with the order's customer, owner and id.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class PurOrderListMobPluginTest {

	@Test
	void theMobileListShowsTheChannelsOrdersReadOnlyAndOpensADebtForAnOrderInProgress() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		// SO-1 is in status "C" and SO-2 in "A"; SO-3 belongs to another customer and stays off
		// the list.
		DynamicObject delivering = PurOrderNewListPluginTest.order(mine, "SO-1", "C");
		DynamicObject saved = PurOrderNewListPluginTest.order(mine, "SO-2", "A");
		PurOrderNewListPluginTest.order(Portal.store("mdr_customer", "name", "other"), "SO-3", "C");

		ListView list = mobileList();
		assertEquals(Arrays.asList(delivering.getPkValue(), saved.getPkValue()), Portal.pks(list.getRows()));
		list.hyperLinkClick("billlistap", "billno", delivering.getPkValue());
		assertEquals(OperationStatus.VIEW, list.getChild("dpa_purorder").getStatus());

		// With no row chosen the debt page opens for SO-1; after SO-2, in status "A", is selected
		// it is refused with the message asserted below.
		list.click("butdebt");
		assertEquals(delivering.getPkValue(), list.getChild("mdr_money_debt_mob").getFormShowParameter().getCustomParam("orderid"));
		list.select(saved.getPkValue());
		list.click("butdebt");
		assertEquals(Arrays.asList("待分货、待发货、部分发货、待收货、已收货、已完成的单据才能关联生成！"), list.getMessages());
	}

	@Test
	void invalidAsksForAReasonAndOrderEvaluateOpensTheEvaluationWithTheOrdersParties() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject supplier = Portal.store("mdr_customer", "name", "supplier");
		DynamicObject saved = PurOrderNewListPluginTest.order(mine, "SO-1", "A");
		// The supplier becomes the owner so that the evaluation page below gets a distinct
		// ownerid.
		saved.set("owner", supplier);
		Portal.store(saved);

		ListView list = mobileList();
		list.select(saved.getPkValue());
		list.invokeOperation("invalid");
		// Closing the reason page with a confirmation, a reason and the order id is what
		// invalidates the order.
		PurOrderNewListPluginTest.close(list.getChild("mdr_saleorder_invalidmob"), "isconfirm", "true", "detail", "重复", "orderid", saved.getPkValue());
		assertEquals("I", BusinessDataServiceHelper.loadSingle(saved.getPkValue(), "dpa_purorder").get("orderstatus"));
		assertEquals(Arrays.asList("操作成功"), list.getMessages());

		list.invokeOperation("orderevaluate");
		FormView evaluation = list.getChild("mdr_order_evaluate_op_mob");
		assertEquals(Arrays.asList(mine.getPkValue(), supplier.getPkValue(), saved.getPkValue()), Arrays.asList(evaluation.getFormShowParameter().getCustomParam("customerid"),
				evaluation.getFormShowParameter().getCustomParam("ownerid"), evaluation.getFormShowParameter().getCustomParam("orderid")));
	}

	private static ListView mobileList() {
		// Opens the dpa_purorder rows in the mobile list form.
		return Portal.list(new MobileListShowParameter(), "bos_moblist", "dpa_purorder");
	}
}
