/*
 * Opens the address form as a signed-in user and checks how the customer field is filled from that
 * user's channels. With one channel it is preset and locked, and saving builds the detail address.
 * With several channels the first is preset and left editable, and the F7 shows only the user's
 * enabled channels.
 */
package kd.drp.dpa.formplugin.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class MyAddressEditPluginTest {

	@Test
	void theOnlyChannelIsSetAndLockedAndSavingJoinsTheDivisionAndTheSecondLine() {
		Portal.signIn(7L);
		// A single channel for the user, so the form has nothing to choose and presets it.
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject division = Portal.store("bd_admindivision", "fullname", "广东省_深圳市_南山区");

		FormView address = Portal.open("mdr_myaddress");
		assertEquals(mine.getPkValue(), ((DynamicObject) address.getModel().getValue("customer")).getPkValue());
		// A client-side enable of FALSE is how the lock shows up; the other test expects no enable
		// call at all when there is a choice.
		assertEquals(Boolean.FALSE, address.getClientValue("customer", "enable"));

		address.setValue("address", division.getPkValue());
		address.setValue("address2", "科技园1号");
		address.invokeOperation("saveandnew");
		DynamicObject saved = DB.loadAll(EntityMetadataCache.getDataEntityType("mdr_myaddress")).get(0);
		// The underscores of the division's full name are dropped and the second address line is
		// appended.
		assertEquals("广东省深圳市南山区科技园1号", saved.get("detailaddress"));
		// Save-and-new starts a fresh record, so the second line is expected to be empty again.
		assertEquals("", address.getModel().getValue("address2"));
	}

	@Test
	void ofSeveralChannelsTheFirstIsSetAndTheF7OffersTheEnabledOnes() {
		Portal.signIn(7L);
		// With no channel for the user yet, the customer stays null instead of failing.
		assertNull(Portal.open("mdr_myaddress").getModel().getValue("customer"));

		DynamicObject first = Portal.channel("first", true);
		DynamicObject second = Portal.channel("second", false);
		DynamicObject disabled = Portal.channel("disabled", false);
		// The third channel is disabled after creation and stored again, so it belongs to the user
		// but is switched off.
		disabled.set("enable", false);
		Portal.store(disabled);
		// An enabled customer that is not one of the user's channels must stay out of the F7.
		Portal.store("mdr_customer", "name", "not mine", "enable", true);

		FormView address = Portal.open("mdr_myaddress");
		assertEquals(first.getPkValue(), ((DynamicObject) address.getModel().getValue("customer")).getPkValue());
		assertNull(address.getClientValue("customer", "enable"));
		// Second is offered though created with false, so that flag does not filter the F7.
		// Disabled and the foreign customer are not offered.
		assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()), Portal.pks(address.f7("customer")));
	}
}
