/*
 * Static date helpers built on Joda-Time LocalDate and java.util.Calendar, all working in the JVM
 * default time zone.
 */
package org.cyberix.model.shared;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateUtils {

	public static final String DATE_PATTERN = "dd/MM/yyyy";

	/**
	 * Calendar is lenient by default, so an out-of-range value rolls over: day 31 in February
	 * lands in March.
	 */
	private static Date set(Date date, int field, int value) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(field, value);
		return cal.getTime();
	}

	public static Date setTimeToZero(Date date) {
		return new LocalDate(date).toDate();
	}

	/**
	 * Counts whole calendar days with the end excluded: 1 to 31 January gives 30. The result is
	 * negative when to precedes from.
	 */
	public static int daysBetween(Date from, Date to) {
		return Days.daysBetween(new LocalDate(from), new LocalDate(to)).getDays();
	}

	public static String formatDateWithPattern(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Integer getYearFromDate(Date date) {
		return new LocalDate(date).getYear();
	}

	public static Date addYearsToDate(Date date, int years) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.YEAR, years);
		return cal.getTime();
	}

	/**
	 * Month is zero-based as in Calendar: 0 is January.
	 */
	public static Date setMonthToDate(Date date, int month) {
		return set(date, Calendar.MONTH, month);
	}

	public static Date setDayToDate(Date date, int day) {
		return set(date, Calendar.DAY_OF_MONTH, day);
	}
}
