/*
 * Checks the order-report and promotion-report cards on the home page. Each is expected to hold
 * its report form as its only child, shown in its "content" container, and to hold a different
 * report form after the home customer changes.
 */
package kd.drp.dpa.formplugin.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

/** OrderReportWidgetPlugin and PromotionPortWidgetPlugin. */
class ReportWidgetPluginsTest {

	@Test
	void showTheirReportInTheContentContainerAndAgainOnRefresh() {
		Portal.signIn(7L);
		Portal.channel("mine", true);
		Object second = Portal.channel("second", false).getPkValue();

		FormView home = Portal.open("dpa_home");
		FormView orderReport = shown(home, "dpa_orderreport_card", "dpa_orderreport");
		FormView promotionReport = shown(home, "dpa_promotionport_card", "dpa_promotionport");

		home.setValue("customer", second);
		// The card is expected to show a new report view in place of the old one, with the helper
		// still finding exactly one child.
		assertNotSame(orderReport, shown(home, "dpa_orderreport_card", "dpa_orderreport"));
		assertNotSame(promotionReport, shown(home, "dpa_promotionport_card", "dpa_promotionport"));
	}

	/**
	 * Asserts that the card has one child, that the child is the given report and that it is
	 * placed in "content", then returns that view.
	 */
	private static FormView shown(FormView home, String card, String report) {
		FormView cardView = home.getChild(card);
		assertEquals(1, cardView.getChildren().size());
		FormView shown = cardView.getChild(report);
		assertEquals(ShowType.InContainer, shown.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("content", shown.getFormShowParameter().getOpenStyle().getTargetKey());
		return shown;
	}
}
