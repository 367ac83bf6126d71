/*
 * Gives the number of days in the year of a date: 366 for 2024, 365 for 2023, and null for a null
 * date.
 */
package com.obroto.valo.script.utils;

import java.math.BigDecimal;
import java.time.Year;
import java.util.Date;

import org.cyberix.model.shared.DateUtils;

public class ObrotoValoScriptHelper {

	public static BigDecimal getYearDays(Date date) {
		if (date == null) {
			return null;
		}
		return BigDecimal.valueOf(Year.isLeap(DateUtils.getYearFromDate(date)) ? 366 : 365);
	}
}
