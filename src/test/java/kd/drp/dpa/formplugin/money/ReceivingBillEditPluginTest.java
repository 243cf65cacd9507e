/*
 * Tests for the receiving bill form: the receiving types offered for a manual bill versus one
 * opened from a sale order, what the bill takes from the order, the owner-dependent customer F7,
 * the audit button state, and the audit and unaudit rules. The items helper reads the
 * receivingtype combo's client items as their values, and last returns a view's newest message.
 */
package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class ReceivingBillEditPluginTest {

	private static final String BILL = "mdr_money_receivingbill";

	/**
	 * A manual bill offers types 0 and 1, defaults to 0 and takes the user's channel as owner,
	 * with the audit button disabled. After save, the stored row has status B and the button is
	 * enabled.
	 */
	@Test
	void aManualBillOffersTheAdvanceTypesAndAfterASaveIsSavedWithAuditEnabled() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);

		FormView bill = Portal.open(BILL);
		assertEquals(Arrays.asList("0", "1"), items(bill));
		assertEquals("0", bill.getModel().getValue("receivingtype"));
		assertEquals(mine.getPkValue(), ((DynamicObject) bill.getModel().getValue("owner")).getPkValue());
		assertEquals(Boolean.FALSE, bill.getClientValue("btnaudit", "enable"));

		bill.invokeOperation("save");
		assertEquals("B", Portal.list(BILL).getRows().get(0).get("status"));
		assertEquals(Boolean.TRUE, bill.getClientValue("btnaudit", "enable"));
	}

	/**
	 * Opening with orderid and ordertype saleorder narrows the types to 2. The bill copies the
	 * order's billno, its id as a string, its customer and its amount to be paid (88.5), and
	 * disables the owner and customer fields.
	 */
	@Test
	void aBillForASaleOrderTakesTheOrderAndLocksItsChannelsAndACopyLosesTheOrder() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject dealer = Portal.store("mdr_customer", "name", "dealer");
		DynamicObject order = Portal.store("bbc_saleorder", "billno", "SO-1", "owner", mine, "customer", dealer, "amounttobepaid", "88.5");

		FormView bill = Portal.open(BILL, "orderid", order.getPkValue(), "ordertype", "saleorder");
		assertEquals(Arrays.asList("2"), items(bill));
		assertEquals("SO-1", bill.getModel().getValue("sourcebillno"));
		assertEquals(String.valueOf(order.getPkValue()), bill.getModel().getValue("orderid"));
		assertEquals(dealer.getPkValue(), ((DynamicObject) bill.getModel().getValue("contactscustomer")).getPkValue());
		assertEquals(new BigDecimal("88.5"), bill.getModel().getValue("amount"));
		assertEquals(Boolean.FALSE, bill.getClientValue("owner", "enable"));
		assertEquals(Boolean.FALSE, bill.getClientValue("contactscustomer", "enable"));
		bill.invokeOperation("save");

		ListView list = Portal.list(BILL);
		list.select(list.getRows().get(0).getPkValue());
		// The copy clears orderid and sourcebillno to empty strings, offers the manual types
		// again, keeps the amount and is marked isaddnew.
		list.invokeOperation("copy");
		FormView copy = list.getChild(BILL);
		assertEquals(Arrays.asList("0", "1"), items(copy));
		assertEquals("", copy.getModel().getValue("orderid"));
		assertEquals("", copy.getModel().getValue("sourcebillno"));
		assertEquals(new BigDecimal("88.5"), copy.getModel().getValue("amount"));
		assertEquals(true, copy.getModel().getValue("isaddnew"));
	}

	/**
	 * The customer F7 offers only the channel linked to the owner, not the unlinked customer.
	 * Clearing the owner clears the chosen customer, and an F7 opened afterwards is empty and adds
	 * a message asking for the channel first.
	 */
	@Test
	void theCustomerF7NeedsAnOwnerAndOffersItsCustomersAndAnOwnerChangeClearsTheCustomer() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject dealer = Portal.store("mdr_customer", "name", "dealer");
		Portal.store("mdr_customer", "name", "not authorized");
		Portal.authorize(dealer, mine);

		FormView bill = Portal.open(BILL);
		assertEquals(Arrays.asList(dealer.getPkValue()), Portal.pks(bill.f7("contactscustomer")));
		bill.setValue("contactscustomer", dealer.getPkValue());
		bill.setValue("owner", null);
		assertNull(bill.getModel().getValue("contactscustomer"));
		assertTrue(bill.f7("contactscustomer").isEmpty());
		assertEquals("请先选择所属渠道！", last(bill));
	}

	/**
	 * Audit of an unsaved bill fails with a save-first message. The manual bill and the order bill
	 * are then saved and audited together from the list.
	 */
	@Test
	void auditOfANewBillIsRefusedAndOnlyAManualBillIsUnaudited() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject order = Portal.store("bbc_saleorder", "billno", "SO-1", "owner", mine, "amounttobepaid", "10");

		FormView bill = Portal.open(BILL);
		assertEquals(false, bill.invokeOperation("audit").isSuccess());
		assertEquals("请先保存单据！", last(bill));
		bill.invokeOperation("save");
		Object manual = bill.getModel().getDataEntity().getPkValue();
		bill = Portal.open(BILL, "orderid", order.getPkValue(), "ordertype", "saleorder");
		bill.invokeOperation("save");
		Object fromOrder = bill.getModel().getDataEntity().getPkValue();

		ListView list = Portal.list(BILL);
		list.select(manual, fromOrder);
		list.invokeOperation("audit");
		// Unaudit of the order bill is refused and its status stays C. The manual bill is
		// unaudited back to B with a success message.
		list.hyperLinkClick("billlistap", "number", fromOrder);
		list.getChild(BILL).invokeOperation("unaudit");
		assertEquals("非手动新增单据不能反审核！", last(list.getChild(BILL)));
		list.hyperLinkClick("billlistap", "number", manual);
		list.getChild(BILL).invokeOperation("unaudit");
		assertEquals("收款单反审核成功！", last(list.getChild(BILL)));
		assertEquals("B", BusinessDataServiceHelper.loadSingle(manual, BILL).get("status"));
		assertEquals("C", BusinessDataServiceHelper.loadSingle(fromOrder, BILL).get("status"));
	}

	/**
	 * The client value holds the combo items as an untyped object, hence the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> items(FormView bill) {
		return ((List<ComboItem>) bill.getClientValue("receivingtype", "items")).stream().map(ComboItem::getValue).collect(Collectors.toList());
	}

	/**
	 * Throws IndexOutOfBoundsException on a view with no messages, so it is only called after a
	 * step expected to add one.
	 */
	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
