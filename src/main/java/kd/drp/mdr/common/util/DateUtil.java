/*
 * Date arithmetic on Calendar in the default time zone; getDayFirst truncates to midnight, and
 * getNowDate, getBeforeDay and the month bounds build on it.
 */
package kd.drp.mdr.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期的公共方法。
 */
public class DateUtil {

	/**
	 * 当前时间往前推 n 个月。
	 */
	public static Date getBeforeMonth(int n) {
		Calendar cal = Calendar.getInstance();
		// Keeps the time of day; when the day does not exist in the target month, Calendar moves
		// it to that month's last day, e.g. the 31st minus one month into a 30-day month gives the
		// 30th.
		cal.add(Calendar.MONTH, -n);
		return cal.getTime();
	}

	/**
	 * 当天的零点。
	 */
	public static Date getDayFirst(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * 今天的零点。
	 */
	public static Date getNowDate() {
		return getDayFirst(new Date());
	}

	/**
	 * 该日期往前推 days 天的零点。
	 */
	public static Date getBeforeDay(Date date, int days) {
		// Shifts first, then truncates, so the result is always midnight of the target day.
		return getDayFirst(getNextDate(date, -days));
	}

	/**
	 * 该日期往后推 days 天。
	 */
	public static Date getNextDate(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	/**
	 * 日期的文本（yyyy-MM-dd）。
	 */
	public static String getDateFormat(Date date) {
		// A new formatter per call means no formatter instance is shared between calls.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 当月第一天的零点。
	 */
	public static Date getFirstDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDayFirst(date));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * 当月最后一天的最后一刻（23:59:59.999）。
	 */
	public static Date getLastDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(getFirstDayOfMonth(date));
		cal.add(Calendar.MONTH, 1);
		cal.add(Calendar.MILLISECOND, -1);
		return cal.getTime();
	}

	/**
	 * 当前月份（1-12）。
	 */
	public static int getNowMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}
}
