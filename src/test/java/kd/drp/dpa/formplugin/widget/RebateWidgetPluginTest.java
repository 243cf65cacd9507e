/*
 * Checks only that the home page opens the rebate card as a child whose parent view is that same
 * home view.
 */
package kd.drp.dpa.formplugin.widget;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class RebateWidgetPluginTest {

	@Test
	void opensAsACardOfTheHomePage() {
		Portal.signIn(7L);
		Portal.channel("mine", true);

		FormView home = Portal.open("dpa_home");
		assertSame(home, home.getChild("dpa_rebate_card").getParentView());
	}
}
