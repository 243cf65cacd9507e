/*
 * Checks the home page's balance card. It is expected to sum the balance, usable and occupied
 * values of the home customer's balance rows, show each with two decimals, and open the balance
 * list in a new main tab when flexall is clicked. A customer without rows should show 0.00, and a
 * home page without a customer should show no value at all.
 */
package kd.drp.dpa.formplugin.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class BalanceWidgetPluginTest {

	@Test
	void sumsTheHomeCustomersBalancesAndOpensTheBalanceListOnClick() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		Portal.store("mdr_mybalance", "customer", mine, "balance", "1200.5", "usable", "1000", "occupied", "200.5");
		Portal.store("mdr_mybalance", "customer", mine, "balance", "34", "usable", "30", "occupied", "4");
		// A row of a customer the user is not linked to, whose 999s must not reach the sums.
		Portal.store("mdr_mybalance", "customer", other, "balance", "999", "usable", "999", "occupied", "999");

		FormView card = Portal.open("dpa_home").getChild("dpa_balance_card");
		// 1200.5 + 34 = 1234.50, 1000 + 30 = 1030.00 and 200.5 + 4 = 204.50.
		assertEquals("1234.50", card.getClientValue("balance", "text"));
		assertEquals("1030.00", card.getClientValue("usable", "text"));
		assertEquals("204.50", card.getClientValue("occupied", "text"));

		card.click("flexall");
		FormView list = card.getChild("mdr_mybalance");
		assertEquals(ShowType.MainNewTabPage, list.getFormShowParameter().getOpenStyle().getShowType());
	}

	@Test
	void showsZeroForACustomerWithoutBalances() {
		Portal.signIn(7L);
		// A default channel without balance rows, whose totals are expected as "0.00" rather than
		// left empty.
		Portal.channel("new", true);

		FormView card = Portal.open("dpa_home").getChild("dpa_balance_card");
		assertEquals("0.00", card.getClientValue("balance", "text"));
		assertEquals("0.00", card.getClientValue("occupied", "text"));
	}

	@Test
	void showsNoBalanceOnAHomePageWithoutCustomer() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		Portal.store("mdr_mybalance", "customer", mine, "balance", "34", "usable", "30", "occupied", "4");

		FormView home = Portal.open("dpa_home");
		// Clears the customer and then shows the card again, so that it is built without one. Its
		// text is then expected to stay null, not "0.00".
		home.setValue("customer", null);
		FormShowParameter card = new FormShowParameter();
		card.setFormId("dpa_balance_card");
		home.showForm(card);
		assertNull(home.getChild("dpa_balance_card").getClientValue("balance", "text"));
	}
}
