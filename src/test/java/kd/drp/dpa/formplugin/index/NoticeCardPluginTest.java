/*
 * Checks the notice card on the home page: which notices it lists and how one opens. A notice is
 * listed only when its status is B and one of its owner rows is a channel in scope. With the home
 * page on a customer, only that customer's notices appear. With the customer cleared, notices for
 * all the user's channels appear.
 */
package kd.drp.dpa.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class NoticeCardPluginTest {

	@Test
	void listsPublishedNoticesOfTheCustomerAndOpensOneReadOnly() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject second = Portal.channel("second", false);
		// Published (B) and owned by both channels, so it is listed for mine.
		DynamicObject published = notice("published", "B", mine, second);
		// Status A: excluded even though mine owns it.
		notice("draft", "A", mine);
		// Published but only for the second channel, so the card opened on mine leaves it out.
		notice("to the second channel", "B", second);

		FormView card = Portal.open("dpa_home").getChild("dpa_notice_card");
		assertEquals(Arrays.asList(published.getPkValue()), shown(card));

		// Clicking the title in the list opens the notice send view as a child of the card.
		card.hyperLinkClick("billlistap", "title", published.getPkValue());
		FormView notice = card.getChild("mdr_notice_sendview");
		// The send view is opened in VIEW status, so the notice cannot be edited from the card.
		assertEquals(OperationStatus.VIEW, notice.getFormShowParameter().getStatus());
		assertEquals("published", notice.getModel().getValue("title"));
	}

	@Test
	void listsTheNoticesOfTheUsersChannelsOnAHomePageWithoutCustomer() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject toMine = notice("to mine", "B", mine);
		DynamicObject toSecond = notice("to the second channel", "B", Portal.channel("second", false));
		notice("to another channel", "B", Portal.store("mdr_customer", "name", "other"));

		FormView home = Portal.open("dpa_home");
		// Clearing the customer before showing the card makes it fall back to all of the user's
		// channels.
		home.setValue("customer", null);
		FormShowParameter card = new FormShowParameter();
		card.setFormId("dpa_notice_card");
		home.showForm(card);
		// The notice owned by another customer stays out, while both channel notices appear in
		// creation order.
		assertEquals(Arrays.asList(toMine.getPkValue(), toSecond.getPkValue()), shown(home.getChild("dpa_notice_card")));
	}

	/**
	 * The card's list rows are read from the client value, so the cast holds only if the card
	 * sends a list of records there.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> shown(FormView card) {
		return ((List<DynamicObject>) card.getClientValue("billlistap", "rows")).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	/**
	 * Stores a notice and adds one owner row per owner given; with no owners it has no owner rows.
	 */
	private static DynamicObject notice(String title, String status, DynamicObject... owners) {
		DynamicObject notice = Portal.store("mdr_notice", "title", title, "status", status);
		for (DynamicObject owner : owners) {
			Portal.row(notice, "ownerentity", "ownerid", owner);
		}
		return notice;
	}
}
