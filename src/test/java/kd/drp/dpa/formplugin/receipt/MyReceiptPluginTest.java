/*
 * Tests how the my-receipt form fills its customer. With no channel it adds a message and leaves
 * customer empty. With one channel it fills and disables the field. With two it fills the first,
 * leaves the field's enable state unset, and offers only the user's channels in the F7.
 */
package kd.drp.dpa.formplugin.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class MyReceiptPluginTest {

	@Test
	void theCustomerComesFromTheAuthorizedChannelsWhoseF7OffersThemAlone() {
		Portal.signIn(7L);
		FormView none = Portal.open("mdr_myreceipt");
		assertEquals(Arrays.asList("您还没有所属渠道，请联系管理员添加"), none.getMessages());
		assertNull(none.getModel().getValue("customer"));

		DynamicObject first = Portal.channel("first", true);
		FormView one = Portal.open("mdr_myreceipt");
		assertEquals(first.getPkValue(), ((DynamicObject) one.getModel().getValue("customer")).getPkValue());
		assertEquals(Boolean.FALSE, one.getClientValue("customer", "enable"));

		DynamicObject second = Portal.channel("second", false);
		Portal.store("mdr_customer", "name", "not mine", "enable", true);
		FormView several = Portal.open("mdr_myreceipt");
		assertEquals(first.getPkValue(), ((DynamicObject) several.getModel().getValue("customer")).getPkValue());
		// Null means no enable state was sent to the client, unlike the FALSE sent when there is a
		// single channel.
		assertNull(several.getClientValue("customer", "enable"));
		// The enabled customer not linked to the user is left out.
		assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), Portal.pks(several.f7("customer")));
	}
}
