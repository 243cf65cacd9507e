/*
 * Checks DateUtil's day and month bounds on a date in February 2024.
 */
package kd.drp.mdr.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilTest {

	@Test
	void aMonthRunsFromItsFirstMidnightToTheLastMomentOfItsLastDay() throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date leapDay = format.parse("2024-02-10 15:30:00.000");
		assertEquals("2024-02-10 00:00:00.000", format.format(DateUtil.getDayFirst(leapDay)));
		assertEquals("2024-02-01 00:00:00.000", format.format(DateUtil.getFirstDayOfMonth(leapDay)));
		// February 2024 has 29 days, so the month ends on the 29th at 23:59:59.999.
		assertEquals("2024-02-29 23:59:59.999", format.format(DateUtil.getLastDayOfMonth(leapDay)));
	}
}
