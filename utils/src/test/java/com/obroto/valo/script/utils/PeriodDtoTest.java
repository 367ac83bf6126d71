/*
 * Unit tests that pin the behaviour of a date-range PeriodDto. They cover midnight truncation and
 * start-before-end checks, day length and year length, the null-safe property map, typed value
 * comparison, printing and ordering, and splitting a range into pieces by leap and common years.
 * Expectations are compared through toString, so the dd/MM/yyyy date format and the property
 * layout are part of what is tested.
 */
package com.obroto.valo.script.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.junit.Test;

public class PeriodDtoTest {

	private static final String PERIOD_ERROR = "Erreur interne : la startDate de la période doit être avant la endDate";

	/**
	 * java.sql.Date.valueOf yields local midnight of the given yyyy-MM-dd day.
	 */
	private static Date d(String isoDate) {
		return java.sql.Date.valueOf(isoDate);
	}

	private static PeriodDto period(String from, String to) {
		return new PeriodDto(d(from), d(to));
	}

	/**
	 * Builds the expected toString of one piece; properties must start with a space, as in " k=v",
	 * or be empty.
	 */
	private static String piece(String from, String to, int yearDays, String properties) {
		return "[startDate=" + from + " endDate=" + to + " yearDays=" + yearDays + properties + "]";
	}

	private static void assertPieces(List<PeriodDto> periods, String... pieces) {
		assertEquals(Arrays.asList(pieces).toString(), periods.toString());
	}

	@Test
	public void buildsAtMidnightAndRefusesAStartAfterTheEnd() {
		// The start is 37,000,000 ms (10 h 16 min 40 s) past midnight; the constructor must drop
		// the time, and the copy constructor must keep the truncated value.
		PeriodDto period = new PeriodDto(new Date(d("2024-01-01").getTime() + 37_000_000L), d("2024-01-31"), new HashMap<>());
		assertEquals(d("2024-01-01").getTime(), period.getStartDate().getTime());
		assertEquals(d("2024-01-01").getTime(), new PeriodDto(period).getStartDate().getTime());

		// A start after the end is refused by both constructors and by each setter that would
		// invert an existing period.
		assertEquals(PERIOD_ERROR, assertThrows(BusinessException.class, () -> period("2024-02-01", "2024-01-01")).getMessage());
		assertThrows(BusinessException.class, () -> new PeriodDto(d("2024-02-01"), d("2024-01-01"), new HashMap<>()));
		assertThrows(BusinessException.class, () -> period.setEndDate(d("2023-12-31")));
		assertThrows(BusinessException.class, () -> period.setStartDate(d("2024-02-01")));
	}

	@Test
	public void measuresDaysIntervalAndYearLength() {
		PeriodDto period = period("2024-01-01", "2024-01-31");
		// Length counts days between the bounds with the end excluded: 1 to 31 January gives 30,
		// and a period without dates gives zero.
		assertEquals(BigDecimal.valueOf(30), period.length());
		assertEquals(BigDecimal.ZERO, new PeriodDto().length());
		assertEquals(30L * 24 * 3600 * 1000, period.getJodaInteval().toDurationMillis());
		assertNull(new PeriodDto().getJodaInteval());
		// Year length follows the period's year: 2024 is leap and gives 366, 2023 gives 365.
		assertEquals(BigDecimal.valueOf(366), period.getNbYearDays());
		assertEquals(BigDecimal.valueOf(365), period("2023-03-01", "2023-04-01").getNbYearDays());
	}

	@Test
	public void setsGetsAndContainsPropertiesNullSafe() {
		PeriodDto period = new PeriodDto();
		// A null map must not break later writes; a blank key or a null value is ignored, so
		// neither lands in the map.
		period.setProperties(null);
		period.setPropertyNullSafe(" ", "v");
		period.setPropertyNullSafe("k", null);
		assertFalse(period.containsKey("k"));
		period.setPropertyNullSafe("k", "v");
		period.setPropertiesNullSafe(Collections.singletonMap("n", 1L));
		assertEquals("v", period.getPropertyNullSafe("k"));
		assertNull(period.getPropertyNullSafe("other"));
		assertTrue(period.containsValue("n"));
		assertFalse(period.containsKey(" "));
	}

	@Test
	public void comparesValuesByType() {
		PeriodDto current = new PeriodDto();
		current.setPropertyNullSafe("s", "a");
		current.setPropertyNullSafe("l", 1L);
		PeriodDto last = new PeriodDto();
		last.setPropertyNullSafe("s", "b");
		// Compared with another period, s differs; a key absent from last counts as equal, while
		// t, set only in last, counts as different.
		assertTrue(current.hasDifferentValue(last, "s", "String"));
		assertFalse(current.hasDifferentValue(last, "l", "Long"));
		last.setPropertyNullSafe("l", 1L);
		assertFalse(current.hasDifferentValue(last, "l", "Long"));
		// An unknown type name throws even when the key exists on both sides.
		assertThrows(BusinessException.class, () -> current.hasDifferentValue(last, "s", "Date"));
		last.setPropertyNullSafe("t", "c");
		assertTrue(current.hasDifferentValue(last, "t", "String"));

		// Compared with the stored old value, a null old value matches, and a missing key differs
		// from a set old value.
		assertFalse(current.hasDifferentValue("s", "String"));
		current.setOldValue("a");
		assertFalse(current.hasDifferentValue("s", "String"));
		assertTrue(current.hasDifferentValue("x", "String"));
		current.setOldValue(2L);
		assertTrue(current.hasDifferentValue("l", "Long"));
		current.setPropertyNullSafe("d", 1.5d);
		current.setOldValue(1.5d);
		assertFalse(current.hasDifferentValue("d", "Double"));
		assertTrue(current.hasDifferentValue("x", "Double"));
		current.setPropertyNullSafe("b", new BigDecimal("2.0"));
		current.setOldValue(new BigDecimal("2"));
		// BigDecimal values compare by number, not scale, so 2.0 and 2 match.
		assertFalse(current.hasDifferentValue("b", "BigDecimal"));
		assertTrue(current.hasDifferentValue("x", "BigDecimal"));
		assertEquals("Erreur interne : Erreur de configuration, CF type Inconnu : Date",
				assertThrows(BusinessException.class, () -> current.hasDifferentValue("d", "Date")).getMessage());
	}

	@Test
	public void printsAndSortsByStartDate() {
		PeriodDto period = period("2023-06-15", "2023-12-31");
		period.setPropertyNullSafe("k", "v");
		// Dates print as dd/MM/yyyy, followed by the year length and each property; an empty
		// period prints nulls. Sorting orders periods by start date.
		assertEquals("[startDate=15/06/2023 endDate=31/12/2023 yearDays=365 k=v]", period.toString());
		assertEquals("[startDate=null endDate=null yearDays=null]", new PeriodDto().toString());

		PeriodDto first = period("2022-01-01", "2022-02-01");
		List<PeriodDto> periods = new ArrayList<>(Arrays.asList(period, first));
		Collections.sort(periods);
		assertEquals(Arrays.asList(first, period), periods);
	}

	@Test
	public void splitsByYearsAndMergesSameLengthsWithProperties() {
		PeriodDto period = period("2023-06-15", "2026-03-10");
		period.setPropertyNullSafe("k", "v");
		// Consecutive years of the same length merge: 2025 and the start of 2026 form one 365-day
		// piece, and every piece keeps the k=v property.
		assertPieces(period.divideByLeapOrNoneLeapYears(), piece("15/06/2023", "31/12/2023", 365, " k=v"),
				piece("01/01/2024", "31/12/2024", 366, " k=v"), piece("01/01/2025", "10/03/2026", 365, " k=v"));
		// 2021 to 2023 are all 365-day years, so they become one piece before 2024.
		assertPieces(period("2021-03-01", "2024-06-30").divideByLeapOrNoneLeapYears(), piece("01/03/2021", "31/12/2023", 365, ""),
				piece("01/01/2024", "30/06/2024", 366, ""));
		assertPieces(period("2024-02-01", "2024-05-01").divideByLeapOrNoneLeapYears(), piece("01/02/2024", "01/05/2024", 366, ""));
	}

	@Test
	public void splitsOnePiecePerYearThenMergesByYears() {
		PeriodDto period = period("2023-06-15", "2026-03-10");
		// This variant cuts one piece per calendar year without merging; the partial 2026 piece
		// still reports 365.
		List<PeriodDto> years = period.divideByLeapOrNoneLeapYears2();
		assertPieces(years, piece("15/06/2023", "31/12/2023", 365, ""), piece("01/01/2024", "31/12/2024", 366, ""),
				piece("01/01/2025", "31/12/2025", 365, ""), piece("01/01/2026", "10/03/2026", 365, ""));
		// divideByYears then merges neighbouring pieces of equal year length, giving the same
		// result as the merging split above.
		assertPieces(period.divideByYears(years, new HashSet<>(), new ArrayList<>()), piece("15/06/2023", "31/12/2023", 365, ""),
				piece("01/01/2024", "31/12/2024", 366, ""), piece("01/01/2025", "10/03/2026", 365, ""));

		PeriodDto fourYears = period("2021-03-01", "2024-06-30");
		assertPieces(fourYears.divideByYears(fourYears.divideByLeapOrNoneLeapYears2(), new HashSet<>(), new ArrayList<>()),
				piece("01/03/2021", "31/12/2023", 365, ""), piece("01/01/2024", "30/06/2024", 366, ""));
		PeriodDto twoLeapYears = period("2024-03-01", "2030-06-30");
		// Leap years 2024 and 2028 stay alone, while 2025 to 2027 and 2029 to mid-2030 each merge
		// into one piece.
		assertPieces(twoLeapYears.divideByYears(twoLeapYears.divideByLeapOrNoneLeapYears2(), new HashSet<>(), new ArrayList<>()),
				piece("01/03/2024", "31/12/2024", 366, ""), piece("01/01/2025", "31/12/2027", 365, ""),
				piece("01/01/2028", "31/12/2028", 366, ""), piece("01/01/2029", "30/06/2030", 365, ""));
		PeriodDto oneYear = period("2024-02-01", "2024-05-01");
		// A range inside one year stays a single piece.
		assertPieces(oneYear.divideByYears(oneYear.divideByLeapOrNoneLeapYears2(), new HashSet<>(), new ArrayList<>()),
				piece("01/02/2024", "01/05/2024", 366, ""));
	}
}
