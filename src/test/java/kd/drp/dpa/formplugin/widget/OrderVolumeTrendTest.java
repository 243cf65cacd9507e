/*
 * Checks the home page's six-month order trend chart. The x axis holds month numbers from five
 * months back to the current month. Each series is named after a top-level item class and holds,
 * per month, the summed qty times price of the order lines whose item falls under that class. The
 * chart is expected to cover only the home customer, and to be redrawn when that customer changes.
 */
package kd.drp.dpa.formplugin.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.Series;
import kd.bos.mvc.form.FormView;
import kd.drp.dpa.formplugin.Portal;

class OrderVolumeTrendTest {

	@Test
	void drawsSixMonthsOfOrderAmountsPerTopClassAndRedrawsOnRefresh() {
		Portal.signIn(7L);
		DynamicObject mine = Portal.channel("mine", true);
		DynamicObject second = Portal.channel("second", false);
		DynamicObject food = Portal.store("mdr_item_class", "name", "food");
		DynamicObject drinks = Portal.store("mdr_item_class", "name", "drinks", "parent", food);
		DynamicObject tools = Portal.store("mdr_item_class", "name", "tools");
		DynamicObject tea = Portal.store("mdr_item_info", "name", "tea", "itemclass", drinks);
		DynamicObject saw = Portal.store("mdr_item_info", "name", "saw", "itemclass", tools);
		order(mine, Portal.daysAgo(0), tea, "2", "10", saw, "1", "100");
		// The second line has no item, and its 5 × 5 is expected to count in no series.
		order(mine, Portal.daysAgo(0), tea, "1", "3", null, "5", "5");
		order(mine, monthsAgo(1), tea, "1", "5");
		// Seven months back lies outside the six-month window.
		order(mine, monthsAgo(7), saw, "1", "7");
		// An order of second, which is expected to stay out of the chart until second becomes the
		// home customer.
		order(second, Portal.daysAgo(0), saw, "2", "50");

		FormView home = Portal.open("dpa_home");
		CustomChart chart = (CustomChart) home.getChild("dpa_ordertrend_card").getClientValue("chart", "chart");
		List<String> months = Arrays.asList(chart.getXAxes().get(0).getCategorys());
		// The categories are texts and month() gives ints, so the two lists are compared through
		// their string forms.
		assertEquals(Arrays.asList(month(5), month(4), month(3), month(2), month(1), month(0)).toString(), months.toString());
		int now = months.indexOf(String.valueOf(month(0)));
		int last = months.indexOf(String.valueOf(month(1)));
		// tea sits under drinks, whose parent is food, so food today is 2 × 10 + 1 × 3 = 23 and
		// last month 1 × 5 = 5.
		assertEquals(new BigDecimal("23"), series(chart, "food").getData()[now]);
		assertEquals(new BigDecimal("5"), series(chart, "food").getData()[last]);
		// mine's saw gives 1 × 100. second's 2 × 50 is left out here, which shows the chart is
		// limited to the home customer.
		assertEquals(new BigDecimal("100"), series(chart, "tools").getData()[now]);
		// A month without orders of a class holds null, not 0.
		assertNull(series(chart, "tools").getData()[last]);

		home.setValue("customer", second);
		chart = (CustomChart) home.getChild("dpa_ordertrend_card").getClientValue("chart", "chart");
		// Now only second's order counts: 2 × 50 = 100. Since second bought only saw, tools is the
		// single series.
		assertEquals(new BigDecimal("100"), series(chart, "tools").getData()[now]);
		assertEquals(1, chart.getSeries().size());
	}

	/**
	 * lines comes in triples of item, qty and price, each triple becoming one itementry row, so
	 * its length must be a multiple of three.
	 */
	private static void order(DynamicObject customer, Date createtime, Object... lines) {
		DynamicObject order = Portal.store("dpa_purorder", "customer", customer, "createtime", createtime);
		for (int i = 0; i < lines.length; i += 3) {
			Portal.row(order, "itementry", "item", lines[i], "qty", lines[i + 1], "price", lines[i + 2]);
		}
	}

	/**
	 * Calendar.add clamps the day to the target month's length, so moving one month back from
	 * March 31 lands on the last day of February.
	 */
	private static Date monthsAgo(int months) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -months);
		return cal.getTime();
	}

	/**
	 * Calendar.MONTH counts from 0, so 1 is added to match the 1 to 12 numbers on the chart axis.
	 */
	private static int month(int monthsAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(monthsAgo(monthsAgo));
		return cal.get(Calendar.MONTH) + 1;
	}

	/**
	 * findFirst().get() throws NoSuchElementException when no series has that name, which fails
	 * the test.
	 */
	private static Series series(CustomChart chart, String name) {
		return chart.getSeries().stream().filter(s -> name.equals(s.getName())).findFirst().get();
	}
}
