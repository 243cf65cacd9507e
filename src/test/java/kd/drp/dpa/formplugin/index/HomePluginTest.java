/*
 * Opens the home page for a user with two channels and an unrelated customer. The customer field
 * starts on the channel flagged as default. The F7 offers exactly the user's two channels, and
 * changing the customer sends one refresh call to the card grid.
 */
package kd.drp.dpa.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class HomePluginTest {

	@Test
	void startsOnTheDefaultChannelOffersOnlyTheUsersChannelsAndRefreshesTheCards() {
		Portal.signIn(7L);
		DynamicObject north = Portal.channel("north", false);
		DynamicObject south = Portal.channel("south", true);
		Portal.store("mdr_customer", "name", "someone else's");

		FormView home = Portal.open("dpa_home");
		// South is chosen though north was created first, because south was stored as the default
		// channel.
		assertEquals(south.getPkValue(), ((DynamicObject) home.getModel().getValue("customer")).getPkValue());
		assertEquals(Boolean.FALSE, home.getClientValue("flexpanelap1", "visible"));

		List<Object> offered = home.f7("customer").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
		assertEquals(2, offered.size());
		// Only membership is checked here, not order, so either order passes.
		assertTrue(offered.contains(north.getPkValue()) && offered.contains(south.getPkValue()));

		// Calls made while opening are cleared, so the next assertion sees only what the customer
		// change triggers.
		home.getClientCalls().clear();
		home.setValue("customer", north.getPkValue());
		// The exact string check also asserts that no other client call is made.
		assertEquals("[gridcontainerap.trigger]", home.getClientCalls().toString());
	}
}
