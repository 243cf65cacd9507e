/*
 * Checks the home page's seven-day order chart. The x axis runs from six days ago to today in
 * "M-d" form. Series 0 is expected to hold each day's order count over all of the user's channels,
 * and series 1 the summed totalorderamount in ten-thousands to two places. After the home customer
 * changes, the chart is expected to be redrawn with fresh data.
 */
package kd.drp.dpa.formplugin.widget;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.CustomChart;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class AlterOrderedQtyChartWidgetPluginTest {

	@Test
	void drawsSevenDaysOfOrderCountsAndAmountsForTheUsersChannelsAndRedrawsOnRefresh() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject second = Portal.channel("second", false);
		DynamicObject other = Portal.store("mdr_customer", "name", "other");
		order(mine, 0, "10000");
		order(second, 0, "23456");
		order(mine, 3, "5000");
		order(mine, 7, "8000");
		order(other, 0, "9000");

		FormView home = Portal.open("dpa_home");
		CustomChart chart = (CustomChart) home.getChild("dpa_orderqty_card").getClientValue("chart", "chart");
		String[] days = chart.getXAxes().get(0).getCategorys();
		assertEquals(new SimpleDateFormat("M-d").format(Portal.daysAgo(6)), days[0]);
		assertEquals(new SimpleDateFormat("M-d").format(Portal.daysAgo(0)), days[6]);
		// Today holds the orders of mine and second, giving 2, and index 3 is three days ago,
		// giving 1. The order seven days ago is outside the window, and other is not a channel of
		// the user. Days without orders hold the Integer 0.
		assertArrayEquals(new Number[] { 0, 0, 0, new BigDecimal("1"), 0, 0, new BigDecimal("2") }, chart.getSeries().get(0).getData());
		// (10000 + 23456) / 10000 = 3.3456, shown as 3.35, and 5000 / 10000 shows as 0.50.
		assertArrayEquals(new Number[] { 0, 0, 0, new BigDecimal("0.50"), 0, 0, new BigDecimal("3.35") }, chart.getSeries().get(1).getData());

		order(mine, 0, "10000");
		// Changing the customer redraws the chart, and the extra 10000 lifts today to 4.3456,
		// shown as 4.35. Both channels still count, so the chart is not limited to the chosen
		// customer.
		home.setValue("customer", second);
		chart = (CustomChart) home.getChild("dpa_orderqty_card").getClientValue("chart", "chart");
		assertEquals(new BigDecimal("4.35"), chart.getSeries().get(1).getData()[6]);
	}

	/**
	 * Stores one purchase order of the customer dated daysAgo days back, with its amount given as
	 * text.
	 */
	private static void order(DynamicObject customer, int daysAgo, String amount) {
		Portal.store("dpa_purorder", "customer", customer, "createtime", Portal.daysAgo(daysAgo), "totalorderamount", amount);
	}
}
