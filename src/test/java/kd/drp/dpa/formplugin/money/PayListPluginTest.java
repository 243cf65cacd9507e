/*
 * Tests the payment list over receipts. It shows only receipts where the user's channel is
 * contactscustomer, not receipts the channel owns. Neither the owner hyperlink nor a double-click
 * opens any child view.
 */
package kd.drp.dpa.formplugin.money;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.drp.dpa.formplugin.Portal;

class PayListPluginTest {

	@Test
	void showsTheUsersChannelsPaymentsWhichDoNotOpen() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		DynamicObject paid = Portal.store("mdr_money_receiveinh", "contactscustomer", mine, "owner", other);
		Portal.store("mdr_money_receiveinh", "contactscustomer", other, "owner", mine);

		ListView list = Portal.list("mdr_money_receiveinh");
		assertEquals(Arrays.asList(paid.getPkValue()), Portal.pks(list.getRows()));
		list.hyperLinkClick("billlistap", "owner", paid.getPkValue());
		list.doubleClick("billlistap", paid.getPkValue());
		assertTrue(list.getChildren().isEmpty());
	}
}
