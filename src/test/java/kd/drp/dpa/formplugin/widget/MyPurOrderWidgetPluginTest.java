/*
 * Checks the home page's purchase-order card, which counts the home customer's orders by order and
 * pay status and opens the order list in a new main tab on a flexall click. A user without
 * channels is expected to get no count.
 */
package kd.drp.dpa.formplugin.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class MyPurOrderWidgetPluginTest {

	@Test
	void countsTheCustomersOrdersByStatusAndOpensTheOrderListOnClick() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		// Of these eight, only the C order is stored with paystatus B. The rest get A.
		for (String status : new String[] { "A", "A", "B", "C", "D", "E", "E", "E" }) {
			Portal.store("dpa_purorder", "customer", mine, "orderstatus", status, "paystatus", "C".equals(status) ? "B" : "A");
		}
		Portal.store("dpa_purorder", "customer", other, "orderstatus", "A", "paystatus", "A");

		FormView card = Portal.open("dpa_home").getChild("dpa_mypurorder_card");
		// temporary matches the two A orders, submit the single B order and awaitrecive the three
		// E orders. obligation's 7 matches the seven orders with paystatus A. The order of other
		// counts nowhere.
		assertEquals("2", card.getClientValue("temporary", "text"));
		assertEquals("1", card.getClientValue("submit", "text"));
		assertEquals("7", card.getClientValue("obligation", "text"));
		assertEquals("1", card.getClientValue("awaitdelivery", "text"));
		assertEquals("3", card.getClientValue("awaitrecive", "text"));

		card.click("flexall");
		assertEquals(ShowType.MainNewTabPage, card.getChild("dpa_purorder").getFormShowParameter().getOpenStyle().getShowType());
	}

	@Test
	void showsNoCountForAUserWithoutChannels() {
		Portal.signIn(7L);
		Portal.store("dpa_purorder", "customer", Portal.store("mdr_customer", "name", "other"), "orderstatus", "A", "paystatus", "A");

		FormView card = Portal.open("dpa_home").getChild("dpa_mypurorder_card");
		// No count is shown, not even "0", since the only order belongs to a customer the user is
		// not linked to.
		assertNull(card.getClientValue("temporary", "text"));
	}
}
