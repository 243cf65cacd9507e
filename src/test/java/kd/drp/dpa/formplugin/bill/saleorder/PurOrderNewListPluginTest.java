/*
 * Exercises the channel-side purchase order list (bill form dpa_purorder) through a list view
 * opened from the dpa_home page. Each test signs in, stores orders with Portal, opens the list
 * with list(), then selects rows, invokes operations and checks messages, child forms, client
 * values or reloaded records. order() builds an order, and line() gives it an owner and one entry
 * row. close() answers child dialogs by handing a data map back to the parent before closing, so
 * the list plugin's close callback can act on it.
 */
package kd.drp.dpa.formplugin.bill.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.sms.SmsServiceHelper;
import kd.drp.dpa.formplugin.Portal;

class PurOrderNewListPluginTest {

	/**
	 * Bill form key shared by the list, the child form it opens and every reload of a stored
	 * order.
	 */
	private static final String ORDER = "dpa_purorder";

	@Test
	void showsTheChannelsOrdersByTabAndOpensAnOrderReadOnlyOnce() {
		DynamicObject mine = signIn();
		DynamicObject saved = order(mine, "SO-1", "A");
		DynamicObject changing = order(mine, "SO-2", "F");
		// SO-3 belongs to another customer, so the list is expected to hold only SO-1 and SO-2 and
		// keep them in the order they were stored.
		order(Portal.store("mdr_customer", "name", "other"), "SO-3", "A");

		ListView list = list();
		assertEquals(Arrays.asList(saved.getPkValue(), changing.getPkValue()), Portal.pks(list.getRows()));
		// The operations client value is keyed by primary key. The status F order is offered only
		// confirmchange, and the status A order gets an empty list.
		assertEquals(Arrays.asList("confirmchange"), operations(list).get(changing.getPkValue()));
		assertTrue(operations(list).get(saved.getPkValue()).isEmpty());
		// The to-submit tab narrows the rows to status A, which drops SO-2.
		list.selectTab("filtertab", "tosubmittab");
		assertEquals(Arrays.asList(saved.getPkValue()), Portal.pks(list.getRows()));

		list.hyperLinkClick("billlistap", "billno", saved.getPkValue());
		FormView opened = list.getChild(ORDER);
		assertEquals(OperationStatus.VIEW, opened.getStatus());
		// A second click on the same bill number while the first view is still open is refused
		// with a message, and no second copy opens.
		list.hyperLinkClick("billlistap", "billno", saved.getPkValue());
		assertEquals(Arrays.asList("该订单已打开！"), list.getMessages());
		opened.close();
		// Once the view is closed, a double-click on the row opens the order again, so the
		// open-once rule holds only while a view is alive.
		list.doubleClick("billlistap", saved.getPkValue());
		assertEquals(2, list.getChildren().size());
	}

	/**
	 * Invalid is allowed only for status A and goes through the mdr_saleorder_invalid dialog.
	 * Withdraw goes through mdr_operate_confirm and sends both selected orders back to status A.
	 */
	@Test
	void invalidAsksForAReasonOnATemporaryOrderAndWithdrawAsksForAConfirmation() {
		DynamicObject mine = signIn();
		DynamicObject saved = order(mine, "SO-1", "A");
		DynamicObject submitted = order(mine, "SO-2", "B");
		DynamicObject confirmed = order(mine, "SO-3", "B");
		// Only SO-3 gets confirm status C, and only SO-3 is then named in the withdraw
		// confirmation text below.
		confirmed.set("confirmstatus", "C");
		Portal.store(confirmed);

		ListView list = list();
		list.select(submitted.getPkValue());
		list.invokeOperation("invalid");
		// The status B order is rejected with a message and no dialog opens.
		assertEquals(Arrays.asList("暂存状态的单据才能作废！"), list.getMessages());
		list.select(saved.getPkValue());
		list.invokeOperation("invalid");
		close(list.getChild("mdr_saleorder_invalid"), "isconfirm", "true", "detail", "不要了", "orderid", saved.getPkValue());
		DynamicObject invalid = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), ORDER);
		assertEquals(Arrays.asList("I", "不要了"), Arrays.asList(invalid.get("orderstatus"), invalid.get("invalidreason")));

		list.select(submitted.getPkValue(), confirmed.getPkValue());
		list.invokeOperation("withdraw");
		FormView confirm = list.getChild("mdr_operate_confirm");
		assertEquals("订单SO-3分货消息已确认，确认撤销订单？", confirm.getFormShowParameter().getCustomParam("message"));
		// Rows keep the stored order SO-1, SO-2, SO-3, so subList(1, 3) below takes indexes 1 and
		// 2, the two withdrawn orders.
		close(confirm, "isconfirm", "true", "remark", "重下", "ids", Arrays.asList(submitted.getPkValue(), confirmed.getPkValue()));
		assertEquals(Arrays.asList("A", "A"), Portal.values(list.getRows().subList(1, 3), "orderstatus"));
		// The remark typed in the dialog lands in operateremark, and row 2 is SO-3.
		assertEquals("重下", list.getRows().get(2).get("operateremark"));
	}

	@Test
	void checkSubmitBlocksAsksOrSubmitsByTheOwnersSettingAgainstTheStock() {
		DynamicObject mine = signIn();
		DynamicObject item = Portal.store("mdr_item_info", "name", "tea");
		DynamicObject blocking = Portal.store("mdr_customer", "name", "blocking", "allowover", "1");
		DynamicObject asking = Portal.store("mdr_customer", "name", "asking", "allowover", "2");
		DynamicObject unchecked = Portal.store("mdr_customer", "name", "unchecked");
		for (DynamicObject owner : Arrays.asList(blocking, asking)) {
			// Each stock row has qty 10 and orderqty 3, and the assertions fit an available amount
			// of 10 - 3 = 7.
			Portal.store("mdr_item_store", "owner", owner, "item", item, "qty", "10", "orderqty", "3");
		}
		// line returns the order itself, so first to fourth are orders, each with one entry row
		// and its owner set.
		DynamicObject first = line(order(mine, "SO-1", "A"), blocking, item, "8");
		DynamicObject second = line(order(mine, "SO-2", "A"), asking, item, "5");
		DynamicObject third = line(order(mine, "SO-3", "A"), asking, item, "4");
		DynamicObject fourth = line(order(mine, "SO-4", "A"), unchecked, item, "99");

		ListView list = list();
		list.select(first.getPkValue());
		// SO-1 asks for 8 against 7 with a blocking owner, so it is refused by bill number and
		// stays A.
		list.invokeOperation("checksubmit");
		list.select(second.getPkValue(), third.getPkValue());
		// SO-2 and SO-3 draw 5 and 4 from the same stock, 9 against 7 together, so a single
		// question covers both.
		list.invokeOperation("checksubmit");
		assertEquals(Arrays.asList("订单编号为：SO-1的订单下单数量超出库存可用数量！", "存在下单数量超出库存可用数量的单据，是否继续？"), list.getMessages());
		// Answering Yes submits both asking orders to status B.
		list.answerConfirm(MessageBoxResult.Yes);
		list.select(fourth.getPkValue());
		// SO-4's owner has neither allowover nor stock, so 99 goes straight to B with no message.
		list.invokeOperation("checksubmit");
		assertEquals(Arrays.asList("A", "B", "B", "B"), Portal.values(list.getRows(), "orderstatus"));
	}

	@Test
	void checkSubmitCarriesTheLatestBalanceToALineWhoseSeqAnEarlierOrderUsed() {
		DynamicObject mine = signIn();
		DynamicObject item = Portal.store("mdr_item_info", "name", "tea");
		DynamicObject asking = Portal.store("mdr_customer", "name", "asking", "allowover", "2");
		Portal.store("mdr_item_store", "owner", asking, "item", item, "qty", "10", "orderqty", "3");
		DynamicObject first = order(mine, "SO-1", "A");
		DynamicObject second = order(mine, "SO-2", "A");
		// The owner is set directly because each order needs two rows, and line() adds only one.
		first.set("owner", asking);
		second.set("owner", asking);
		// Both orders reuse seq 1 and 2. Running the 7 available through the lines in turn: 2
		// leaves 5, 2 leaves 3, SO-2's seq 1 takes 1 leaving 2, and its seq 2 asks for 3 and
		// overdraws. The prompt therefore appears only if the balance left by SO-1 carries over to
		// SO-2's lines.
		Portal.row(first, "itementry", "item", item, "alterqty", "2", "seq", 1);
		Portal.row(first, "itementry", "item", item, "alterqty", "2", "seq", 2);
		Portal.row(second, "itementry", "item", item, "alterqty", "1", "seq", 1);
		Portal.row(second, "itementry", "item", item, "alterqty", "3", "seq", 2);

		ListView list = list();
		list.select(first.getPkValue(), second.getPkValue());
		list.invokeOperation("checksubmit");
		assertEquals(Arrays.asList("存在下单数量超出库存可用数量的单据，是否继续？"), list.getMessages());
		// Without an answer to the prompt, neither order is submitted.
		assertEquals(Arrays.asList("A", "A"), Portal.values(list.getRows(), "orderstatus"));
	}

	@Test
	void theMessagesSetTheConfirmStatusAndTellTheCustomer() {
		DynamicObject mine = signIn();
		// The channel's phone becomes the SMS target checked below.
		mine.set("phone", "13800000000");
		Portal.store(mine);
		DynamicObject order = order(mine, "SO-1", "C");
		DynamicObject dispatch = Portal.store("mdr_dispatch_order", "billno", "DO-1");
		// The dispatch order is linked to the sale order only through sourcebillid, which holds
		// the string form of the pk.
		Portal.row(dispatch, "itementry", "sourcebillid", String.valueOf(order.getPkValue()));

		ListView list = list();
		list.select(order.getPkValue());
		list.invokeOperation("sendallotmsg");
		assertEquals("B", BusinessDataServiceHelper.loadSingle(order.getPkValue(), ORDER).get("confirmstatus"));
		assertEquals("B", BusinessDataServiceHelper.loadSingle(dispatch.getPkValue(), "mdr_dispatch_order").get("confirmstatus"));
		// Each getSent entry is joined with a colon, so the check reads the phone and then the
		// text of the most recent message.
		assertEquals("13800000000:您的订单SO-1已分货，请确认。", String.join(":", SmsServiceHelper.getSent().get(SmsServiceHelper.getSent().size() - 1)));

		list.invokeOperation("sendamountmsg");
		// With no isneedconfirmorderamount parameter stored, the operation stops with a message.
		assertEquals(Arrays.asList("订单应收是否需要客户确认 参数未开启"), list.getMessages());
		Portal.store("mdr_sysparam", "number", "isneedconfirmorderamount", "value", "true");
		// The order is reloaded so the amountstatus change is made on the record as sendallotmsg
		// left it.
		order = BusinessDataServiceHelper.loadSingle(order.getPkValue(), ORDER);
		order.set("amountstatus", "C");
		Portal.store(order);
		// With the parameter on and amountstatus C, the order's confirmstatus moves to D.
		list.invokeOperation("sendamountmsg");
		assertEquals("D", BusinessDataServiceHelper.loadSingle(order.getPkValue(), ORDER).get("confirmstatus"));
	}

	@Test
	void theFollowUpOperationsOpenTheirPagesOrExport() {
		DynamicObject mine = signIn();
		DynamicObject order = order(mine, "SO-1", "C");
		order.set("owner", Portal.store("mdr_customer", "name", "supplier"));
		Portal.store(order);

		ListView list = list();
		list.select(order.getPkValue());
		// toallot runs twice so the second call hits the already-open check. Two messages are
		// expected in all: that notice and the parameter notice. None of these operations opens an
		// mdr_dispatch_order child, as the last assertion checks.
		for (String key : new String[] { "toallot", "toallot", "tosign", "generation", "toevaluate", "pushlogisticssend", "pushdispatchorder", "oplog", "exportexcel" }) {
			list.invokeOperation(key);
		}
		assertEquals(Arrays.asList("该销售订单分配页面已打开！", "请开启参数--是否启用分货流程"), list.getMessages());
		// The allot page's open style targets the toallot tab key.
		assertEquals("toallot", list.getChild("mdr_allot_order").getFormShowParameter().getOpenStyle().getTargetKey());
		assertEquals(Arrays.asList(order.getPkValue()), list.getChild("mdr_delivery_sign").getFormShowParameter().getCustomParam("orderList"));
		assertEquals(ShowType.Modal, list.getChild("mdr_money_debt").getFormShowParameter().getOpenStyle().getShowType());
		assertEquals(order.getPkValue(), list.getChild("mdr_order_evaluate_op").getFormShowParameter().getCustomParam("orderid"));
		assertEquals(order.getPkValue(), list.getChild("mdr_logistics_send").getFormShowParameter().getCustomParam("orderid"));
		// exportexcel shows up only as a client call whose text starts with download:.
		assertTrue(list.getClientCalls().get(0).startsWith("download:"));

		// A log row for the order is stored after the first oplog, and calling oplog again lists
		// it.
		Portal.store("mdr_order_op_log", "orderid", order.getPkValue(), "ordertype", "saleorder", "operation", "submit");
		list.invokeOperation("oplog");
		assertEquals(1, ((ListView) list.getChild("mdr_order_op_log")).getRows().size());
		order.set("confirmstatus", "B");
		Portal.store(order);
		// With confirm status B, dispatchconfirm writes an mdr_dispatch_confirm record whose
		// billid is the order's pk.
		list.invokeOperation("dispatchconfirm");
		assertEquals(order.getPkValue(), Portal.list("mdr_dispatch_confirm").getRows().get(0).get("billid"));
		assertNull(list.getChild("mdr_dispatch_order"));
	}

	@Test
	void unsubmitTakesASubmittedOrderBackAndDeleteRemovesTheSelectedOrdersOnly() {
		DynamicObject mine = signIn();
		DynamicObject submitted = order(mine, "SO-1", "B");
		DynamicObject kept = order(mine, "SO-2", "A");
		DynamicObject deleted = order(mine, "SO-3", "A");

		ListView list = list();
		list.select(submitted.getPkValue());
		list.invokeOperation("unsubmit");
		assertEquals("A", BusinessDataServiceHelper.loadSingle(submitted.getPkValue(), ORDER).get("orderstatus"));
		// SO-1 is status A again at this point and is deleted together with SO-3, which leaves
		// only SO-2.
		list.select(submitted.getPkValue(), deleted.getPkValue());
		list.invokeOperation("delete");
		assertEquals(Arrays.asList(kept.getPkValue()), Portal.pks(list.getRows()));
	}

	@Test
	void pushOemStoresAnOemOrderFromAnOrderToDeliverOnly() {
		DynamicObject mine = signIn();
		DynamicObject saved = order(mine, "SO-1", "A");
		DynamicObject toDeliver = order(mine, "SO-2", "C");
		DynamicObject row = Portal.row(toDeliver, "itementry", "item", Portal.store("mdr_item_info", "name", "tea"), "alterqty", "5");

		ListView list = list();
		list.select(saved.getPkValue());
		list.invokeOperation("pushoem");
		assertEquals(Arrays.asList("只有待分货、待发货、部分分货、部分发货的订单才能关联生成OEM订单"), list.getMessages());
		assertEquals(0, BusinessDataServiceHelper.load("bbc_oemsaleorder", "id", null).length);
		list.select(toDeliver.getPkValue());
		list.invokeOperation("pushoem");
		DynamicObject[] oems = BusinessDataServiceHelper.load("bbc_oemsaleorder", "id", null);
		assertEquals(1, oems.length);
		// The OEM entry row points back to the source entry row through srcbillentryid.
		assertEquals(row.getPkValue(), oems[0].getDynamicObjectCollection("itementry").get(0).get("srcbillentryid"));
	}

	/**
	 * Signs in as user 7 and returns the channel named mine. Orders stored for this channel are
	 * the ones the list shows.
	 */
	private static DynamicObject signIn() {
		Portal.signIn(7L);
		return Portal.channel("mine", true);
	}

	/**
	 * Sets only customer, billno and orderstatus. Callers add the owner and entry rows themselves
	 * or through line().
	 */
	static DynamicObject order(DynamicObject customer, String billno, String status) {
		return Portal.store(ORDER, "customer", customer, "billno", billno, "orderstatus", status);
	}

	/**
	 * Sets the owner on the order header rather than on the row. It returns the order so callers
	 * can select it by pk.
	 */
	private static DynamicObject line(DynamicObject order, DynamicObject owner, DynamicObject item, String qty) {
		order.set("owner", owner);
		Portal.row(order, "itementry", "item", item, "alterqty", qty);
		return order;
	}

	/**
	 * Opens the list as a bos_list child of the home page for the ORDER bill, then looks the child
	 * up by the bill key rather than the list form id.
	 */
	private static ListView list() {
		FormView home = Portal.open("dpa_home");
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(ORDER);
		home.showForm(parameter);
		return (ListView) home.getChild(ORDER);
	}

	/**
	 * data holds keys and values in alternation. An odd count fails on data[i + 1], and a
	 * non-String key fails the cast. The map is returned before close so the parent receives it as
	 * the dialog ends.
	 */
	static void close(FormView child, Object... data) {
		Map<String, Object> returned = new HashMap<>();
		for (int i = 0; i < data.length; i += 2) {
			returned.put((String) data[i], data[i + 1]);
		}
		child.returnDataToParent(returned);
		child.close();
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, List<String>> operations(ListView list) {
		return (Map<Object, List<String>>) list.getClientValue("billlistap", "operations");
	}
}
