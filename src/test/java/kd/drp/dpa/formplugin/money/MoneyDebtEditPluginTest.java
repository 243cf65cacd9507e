/*
 * Tests for the money-debt application form: filling a blank form or one opened with an order id,
 * the order F7 filter, refusing an order that already has a debt, and deriving the supplier from a
 * chosen salesman. Each test signs in as user 7 and stores its customers, users, orders and
 * relations through Portal. It then opens the form and checks model values, F7 rows, messages and
 * client control states. The pk helper reduces a basedata field to its primary key, so assertions
 * compare ids rather than whole objects.
 */
package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class MoneyDebtEditPluginTest {

	/**
	 * A blank form takes the signed-in user as applicant, the user's channel as owner and the
	 * current time as apply time. The one-minute window allows for the time between opening and
	 * asserting. Opening with orderid copies the order's amount to be paid (300) into both
	 * debtmoney and unpaidamount. The order, salesman and supplier (the order's owner) come from
	 * the order, and the owner stays the user's channel, which is the order's customer.
	 */
	@Test
	void aNewApplicationTakesTheUserAndChannelOrTheOrderGiven() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject supplier = Portal.store("mdr_customer", "name", "supplier");
		DynamicObject saler = Portal.store("bos_user", "name", "saler");
		DynamicObject order = Portal.store("mdr_saleorder", "customer", mine, "owner", supplier, "saler", saler, "amounttobepaid", "300");

		FormView debt = Portal.open("mdr_money_debt");
		assertEquals(7L, pk(debt, "user"));
		assertEquals(mine.getPkValue(), pk(debt, "owner"));
		assertTrue(new Date().getTime() - ((Date) debt.getModel().getValue("applytime")).getTime() < 60000);

		debt = Portal.open("mdr_money_debt", "orderid", order.getPkValue());
		assertEquals(new BigDecimal("300"), debt.getModel().getValue("debtmoney"));
		assertEquals(new BigDecimal("300"), debt.getModel().getValue("unpaidamount"));
		assertEquals(order.getPkValue(), pk(debt, "ordernumber"));
		assertEquals(saler.getPkValue(), pk(debt, "saler"));
		assertEquals(supplier.getPkValue(), pk(debt, "supply"));
		assertEquals(mine.getPkValue(), pk(debt, "owner"));
	}

	/**
	 * Only the first stored order is offered. Of the channel's orders, the status A one and the
	 * status E one (which also has a debt) are left out, and the status C order placed by the
	 * supplier is not the channel's. Choosing the order with a debt only adds the refusal message.
	 * Choosing the open order copies its 40 into debtmoney and disables the salesman field.
	 */
	@Test
	void theOrderF7OffersTheChannelsOpenOrdersWithoutADebtAndAnOrderWithADebtIsRefused() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject supplier = Portal.store("mdr_customer", "name", "supplier");
		Portal.authorize(mine, supplier);
		DynamicObject open = Portal.store("mdr_saleorder", "customer", mine, "orderstatus", "C", "amounttobepaid", "40");
		Portal.store("mdr_saleorder", "customer", mine, "orderstatus", "A");
		DynamicObject owed = Portal.store("mdr_saleorder", "customer", mine, "orderstatus", "E");
		Portal.store("mdr_saleorder", "customer", supplier, "orderstatus", "C");
		Portal.store("mdr_money_debt", "ordernumber", owed);

		FormView debt = Portal.open("mdr_money_debt");
		assertEquals(Arrays.asList(open.getPkValue()), Portal.pks(debt.f7("ordernumber")));
		debt.setValue("ordernumber", owed.getPkValue());
		assertEquals(Arrays.asList("该订单已申请欠款,不能再申请！"), debt.getMessages());
		debt.setValue("ordernumber", open.getPkValue());
		assertEquals(new BigDecimal("40"), debt.getModel().getValue("debtmoney"));
		assertEquals(Boolean.FALSE, debt.getClientValue("saler", "enable"));
	}

	/**
	 * Orders the channel placed (customer mine) and orders placed with it (owner mine) are both
	 * offered, in that order. An order between dealer and supplier does not involve the channel
	 * and is left out.
	 */
	@Test
	void aChannelThatBuysAndSellsIsOfferedTheOrdersItPlacedAndTheOrdersItReceived() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject supplier = Portal.store("mdr_customer", "name", "supplier");
		DynamicObject dealer = Portal.store("mdr_customer", "name", "dealer");
		Portal.authorize(mine, supplier);
		Portal.authorize(dealer, mine);
		DynamicObject bought = Portal.store("mdr_saleorder", "customer", mine, "owner", supplier, "orderstatus", "C");
		DynamicObject sold = Portal.store("mdr_saleorder", "customer", dealer, "owner", mine, "orderstatus", "C");
		Portal.store("mdr_saleorder", "customer", dealer, "owner", supplier, "orderstatus", "C");

		FormView debt = Portal.open("mdr_money_debt");
		assertEquals(Arrays.asList(bought.getPkValue(), sold.getPkValue()), Portal.pks(debt.f7("ordernumber")));
	}

	/**
	 * The first salesman has two enabled relations and gets the customer of the default one,
	 * chosen. The other user's default relation is disabled, so the customer of his enabled
	 * relation, first, is taken instead.
	 */
	@Test
	void aSalesmanSetsTheSupplierOfHisDefaultEnabledRelationElseHisFirst() {
		Portal.signIn(7L);
		Portal.channel("mine", true);
		DynamicObject first = Portal.store("mdr_customer", "name", "first");
		DynamicObject chosen = Portal.store("mdr_customer", "name", "chosen");
		DynamicObject saler = Portal.store("bos_user", "name", "saler");
		DynamicObject other = Portal.store("bos_user", "name", "other");
		Portal.store("mdr_cust_saler_relation", "user", saler, "customer", first, "enable", true);
		Portal.store("mdr_cust_saler_relation", "user", saler, "customer", chosen, "enable", true, "isdefault", 1);
		Portal.store("mdr_cust_saler_relation", "user", other, "customer", first, "enable", true);
		Portal.store("mdr_cust_saler_relation", "user", other, "customer", chosen, "enable", false, "isdefault", 1);

		FormView debt = Portal.open("mdr_money_debt");
		debt.setValue("saler", saler.getPkValue());
		assertEquals(chosen.getPkValue(), pk(debt, "supply"));
		debt.setValue("saler", other.getPkValue());
		assertEquals(first.getPkValue(), pk(debt, "supply"));
	}

	/**
	 * Casts without a null check, so a key whose value is empty fails with a NullPointerException
	 * rather than an assertion failure.
	 */
	private static Object pk(FormView view, String key) {
		return ((DynamicObject) view.getModel().getValue(key)).getPkValue();
	}
}
