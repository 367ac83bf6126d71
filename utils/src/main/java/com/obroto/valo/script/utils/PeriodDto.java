/*
 * Holds a date range together with a map of named properties and a previous value used for change
 * detection. Both dates pass through DateUtils.setTimeToZero and are checked so the start is never
 * after the end. Every constructor and date setter runs this same normalize-then-check sequence.
 * The splitting methods cut a range into calendar-year pieces and merge neighbours whose
 * getNbYearDays values match, carrying properties across. The hasDifferentValue overloads compare
 * one property, by its declared type name, either with another period or with oldValue, and
 * start-date ordering drives the sorts used while merging.
 */
package com.obroto.valo.script.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Interval;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.shared.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodDto implements Comparable<PeriodDto> {
	
	private static Logger log = LoggerFactory.getLogger(PeriodDto.class);
	
	Date startDate;
	Date endDate;

	/**
	 * Maps property keys to values; it may be null or shared with other instances, since
	 * constructors and setProperties store the caller's map as is.
	 */
	Map<String, Object> properties;

	/**
	 * Previous value compared by hasDifferentValue(String, String); a null here makes that method
	 * report no difference.
	 */
	Object oldValue;

	public PeriodDto() {
		properties = new HashMap<>();
	}

	/**
	 * Copies the dates but shares the source's properties map, so changes made to the map through
	 * either instance show in both.
	 */
	public PeriodDto(PeriodDto subPeriod) {
		startDate = subPeriod.getStartDate() != null ? DateUtils.setTimeToZero(subPeriod.getStartDate())
				: subPeriod.getStartDate();
		endDate = subPeriod.getEndDate() != null ? DateUtils.setTimeToZero(subPeriod.getEndDate())
				: subPeriod.getEndDate();
		checkPeriod();
		properties = subPeriod.getProperties();
	}

	public PeriodDto(Date startDate, Date endDate, Map<String, Object> properties) {
		this.startDate = startDate != null ? DateUtils.setTimeToZero(startDate) : startDate;
		this.endDate = endDate != null ? DateUtils.setTimeToZero(endDate) : endDate;
		checkPeriod();
		this.properties = properties;
	}
	
	public PeriodDto(Date startDate, Date endDate) {
		this.startDate = startDate != null ? DateUtils.setTimeToZero(startDate) : startDate;
		this.endDate = endDate != null ? DateUtils.setTimeToZero(endDate) : endDate;
		checkPeriod();
		properties = new HashMap<>();
	}

	/**
	 * Returns null unless both dates are set; the bounds are the epoch milliseconds of the
	 * normalized dates.
	 */
	public Interval getJodaInteval() {
		Interval jodaInterval = null;
		if (startDate != null && endDate != null) {
			jodaInterval = new Interval(startDate.getTime(), endDate.getTime());
		}
		return jodaInterval;
	}
	
	/**
	 * Re-runs checkPeriod because the setters can change the dates; returns zero when either date
	 * is missing.
	 */
	public BigDecimal length() {
		checkPeriod();
		BigDecimal length = BigDecimal.ZERO;
		if(startDate!=null && endDate!=null) {
			length = BigDecimal.valueOf(DateUtils.daysBetween(startDate, endDate));
		}
		return length;
	}
	
	/**
	 * A null on either side skips the check, so open-ended periods always pass.
	 */
	private void checkPeriod() throws BusinessException {
		if(startDate != null && endDate !=null && startDate.after(endDate)) {
			throw new BusinessException("Erreur interne : la startDate de la période doit être avant la endDate");
		}
	}

	/**
	 * Blank keys and null values are silently ignored. A null or empty map is replaced by a fresh
	 * one before the put, so an empty map shared with another instance stops being shared.
	 */
	public void setPropertyNullSafe(String cfkey, Object property) {
		if (StringUtils.isNotBlank(cfkey) && property!=null) {
			if(MapUtils.isEmpty(properties)) {
				properties = new HashMap<>();
			}
			properties.put(cfkey, property);
		}
	}
	
	public void setPropertiesNullSafe(Map<String,Object> newProperties) {
		if (MapUtils.isNotEmpty(newProperties)) {
			if(MapUtils.isEmpty(properties)) {
				properties = new HashMap<>();
			}
			properties.putAll(newProperties);
		}
	}
	
	/**
	 * Returns null alike for a blank key, an absent key and a key mapped to null; containsKey and
	 * containsValue tell these cases apart.
	 */
	public Object getPropertyNullSafe(String cfkey) {
		Object property = null;
		if (StringUtils.isNotBlank(cfkey) && MapUtils.isNotEmpty(properties) && properties.containsKey(cfkey)) {
			property = properties.get(cfkey);
		}
		return property;
	}
	
	public boolean containsKey(String cfkey) {
		return StringUtils.isNotBlank(cfkey) && MapUtils.isNotEmpty(properties) && properties.containsKey(cfkey);
	}
	
	public boolean containsValue(String cfkey) {
		return containsKey(cfkey) && properties.get(cfkey) != null;
	}
	
	private String getFormattedDate(Date date) {
		String formattedDate = null;
		if (date != null) {
			formattedDate = DateUtils.formatDateWithPattern(date, DateUtils.DATE_PATTERN);
		}
		return formattedDate;
	}

	/**
	 * Uses the default time zone and a lenient calendar; fields are resolved at getTime, so
	 * setting the month before the day still yields 1 January or 31 December.
	 */
	private Date changeMonthAndDay(Date date,int month,int day) {
		GregorianCalendar cal =(GregorianCalendar) GregorianCalendar.getInstance();
	    cal.setTime(date);
	    cal.set(Calendar.MONTH, month);
	    cal.set(Calendar.DAY_OF_MONTH, day);
	    return cal.getTime();	 	  
	}
	
	/**
	 * Returns one sub-period per calendar year, each with a new empty properties map. Example:
	 * 2019-03-15 to 2021-06-10 gives diff 2 and three pieces: 2019-03-15 to 2019-12-31, 2020-01-01
	 * to 2020-12-31, and 2021-01-01 to 2021-06-10.
	 */
	public List<PeriodDto> divideByLeapOrNoneLeapYears2() {
		List<PeriodDto> result = new ArrayList<>();
		Integer startYear = DateUtils.getYearFromDate(startDate);
		Integer endYear = DateUtils.getYearFromDate(endDate);
		Integer diff = endYear - startYear;
		if (diff > 0) {
			int loops = diff + 1;
			for (int i = 0; i < loops; i++) {
				Date newStartDate = DateUtils.addYearsToDate(startDate, i);
				// Shifting endDate back by the remaining year count lands in the same year as
				// newStartDate, and the override below then moves it to 31 December.
				Date newEndDate = DateUtils.addYearsToDate(endDate, -(diff-i));
				if (i > 0) {
					newStartDate = changeMonthAndDay(newStartDate, Calendar.JANUARY, 1);
				}
				newEndDate = changeMonthAndDay(newEndDate, Calendar.DECEMBER, 31);
				
				// The last piece keeps the caller's exact end date instead of 31 December.
				if (i == loops - 1) {
					newEndDate = new Date(endDate.getTime());
				}
				PeriodDto newSubPeriod = new PeriodDto(newStartDate, newEndDate);
				result.add(newSubPeriod);
			}
		} 
		else if (diff == 0) {
			PeriodDto newSubPeriod = new PeriodDto(startDate, endDate);
			result.add(newSubPeriod);
		}
		else {
			// An end year before the start year is rejected here, whereas
			// divideByLeapOrNoneLeapYears just returns an empty list.
			throw new BusinessException("Technical Error : Incrrect overlap calculation, endYear must be always gt startYear");
		}
		
		return result;
	}
	
	/**
	 * Cuts the range per calendar year like divideByLeapOrNoneLeapYears2, but every piece receives
	 * this period's own properties map. Each new piece whose getNbYearDays equals that of the
	 * previous piece absorbs it and takes its start date. Example: for 2017-06-01 to 2019-02-01,
	 * if 2017 and 2018 report the same value and 2019 another, the result is 2017-06-01 to
	 * 2018-12-31 and 2019-01-01 to 2019-02-01.
	 */
	public List<PeriodDto> divideByLeapOrNoneLeapYears() {
		
		List<PeriodDto> subPeriods = new ArrayList<>();
		
		Integer startYear = DateUtils.getYearFromDate(startDate);
		Integer endYear = DateUtils.getYearFromDate(endDate);
		Integer diff = endYear - startYear;
		
		for(int i =0 ; i <= diff ; i++) {

			Date newStartDate = DateUtils.addYearsToDate(startDate, i);
			Date newEndDate = DateUtils.addYearsToDate(endDate, -(diff-i));
			
			// On se positionne au 01/01 de l'année
			if(i>0) {
				newStartDate = DateUtils.setMonthToDate(newStartDate, Calendar.JANUARY);
				newStartDate = DateUtils.setDayToDate(newStartDate, 1);
			}

			// On se positionne au 31/12 de l'année
			newEndDate = DateUtils.setMonthToDate(newEndDate, Calendar.DECEMBER);
			newEndDate = DateUtils.setDayToDate(newEndDate, 31);
			
			if (i == diff) {
				newEndDate = new Date(endDate.getTime());
			}
			
			PeriodDto currentPeriod = new PeriodDto(newStartDate, newEndDate, properties);

			if (CollectionUtils.isNotEmpty(subPeriods)) {

				if (subPeriods.size() > 0) {
					// Sorting by start date makes the last element the piece for the latest year,
					// which is the neighbour to compare with.
					Collections.sort(subPeriods);
					PeriodDto oldPeriod = subPeriods.get(subPeriods.size() - 1);
					
					if (oldPeriod.getNbYearDays().compareTo(currentPeriod.getNbYearDays()) == 0) {
						// On supprime la période précédente
						subPeriods.remove(subPeriods.size() - 1);
						// On change la date de début
						currentPeriod.setStartDate(oldPeriod.getStartDate());
						// On concatene les properties
						currentPeriod.setPropertiesNullSafe(oldPeriod.getProperties());
						// On ajoute la période générée à la liste des périodes
						subPeriods.add(currentPeriod);
					} else {
						subPeriods.add(currentPeriod);
					}

				}
				else {
					subPeriods.add(currentPeriod);
				}
				
			} else {
				subPeriods.add(currentPeriod);
			}
		}
		
		return subPeriods;
	}

	/**
	 * Repeatedly merges adjacent periods whose getNbYearDays values are equal, mutating subPeriods
	 * in place and returning it. Each call removes the indexes recorded by the previous call, adds
	 * back the merged period held in res, re-sorts, then merges at most one pair before recursing.
	 * Recursion stops when a pass finds no equal neighbours or only one period remains. A first
	 * call needs a non-null res. Example: sorted A, B, C with values 365, 365, 366 become A
	 * extended to B's end, followed by C.
	 */
	public List<PeriodDto> divideByYears(List<PeriodDto> subPeriods,Set<Integer> indexesToRemove,List<PeriodDto> res) {
		
		if(CollectionUtils.isNotEmpty(subPeriods)) {
			
			if(CollectionUtils.isNotEmpty(indexesToRemove)){
				// Removing in descending order keeps the lower indexes valid, and intValue selects
				// List.remove(int) rather than remove(Object).
				indexesToRemove.stream().sorted(Collections.reverseOrder()).forEach(index ->{
					subPeriods.remove(index.intValue());
				});
				indexesToRemove.clear();
			}
			
			subPeriods.addAll(res);
			Collections.sort(subPeriods);
			
			int size = subPeriods.size();
			
			if (size == 1) {
				return subPeriods;
			}
			
			// On parcourt la liste des PeriodDto
			for (int i = 0; i < size; i++) {
				// Guards the pair access so the last element is read only as the next neighbour of
				// its predecessor.
				if(size > (i+1)) {
					// On récupère la période courante
					PeriodDto currentSubPeriod = subPeriods.get(i);
					BigDecimal currentNbYearDays = currentSubPeriod.getNbYearDays();
					// On récupère la période suivante
					PeriodDto nextSubPeriod = subPeriods.get(i + 1);
					BigDecimal nextNbYearDays = nextSubPeriod.getNbYearDays();
					// Si on tombe sur une même longueur
					res = new ArrayList<>();
					// Both indexes are removed on the next call and the extended current period
					// comes back through res, so the pair collapses into one entry and the list
					// shrinks by one per recursion.
					if (currentNbYearDays.compareTo(nextNbYearDays) == 0) {
						currentSubPeriod.setEndDate(nextSubPeriod.getEndDate());
						// On concatene les properties
						currentSubPeriod.setPropertiesNullSafe(nextSubPeriod.getProperties());
						// On ajoute la période générée à la liste des périodes
						res.add(currentSubPeriod);
						// On ajoute les index à supprimer à la liste des index à supprimer
						indexesToRemove.add(i);
						indexesToRemove.add(i+1);
						return divideByYears(subPeriods, indexesToRemove,res);
					}
					else {
						res.add(currentSubPeriod);
						res.add(nextSubPeriod);
					}
				}
			}
		}
		return subPeriods;
	}
	
	/**
	 * Year-day count for the year of the start date, falling back to the end date when the start
	 * is null.
	 */
	public BigDecimal getNbYearDays() {
		return ObrotoValoScriptHelper.getYearDays(startDate != null ? startDate : endDate);
	}

	
	/**
	 * Checks only when lastPeriod holds the key, even if it maps to null; otherwise it returns
	 * false. Stored values must match the cast for the type name, else a ClassCastException
	 * follows, and unknown type names throw BusinessException.
	 */
	public boolean hasDifferentValue(PeriodDto lastPeriod,String cf,String cfType) {
		boolean hasDifferentValue = false;
		if(lastPeriod.containsKey(cf)) {
			switch (cfType) {
				case "String":
					String currentValue = (String) this.getPropertyNullSafe(cf);
					String oldValue = (String) lastPeriod.getPropertyNullSafe(cf);
					if (!StringUtils.equals(currentValue, oldValue)) {
						hasDifferentValue = true;
					}
					break;
				case "Long":
					Long currentValueLong = (Long) this.getPropertyNullSafe(cf);
					Long oldValueLong = (Long) lastPeriod.getPropertyNullSafe(cf);
					// Reports a difference when exactly one side is null, or when both are set and
					// unequal.
					if ((currentValueLong != null && oldValueLong == null) || 
						(currentValueLong == null && oldValueLong != null) || 
						(currentValueLong != null && oldValueLong != null && currentValueLong.compareTo(oldValueLong) != 0)) {
						hasDifferentValue = true;
					}
					break;
				default:
					throw new BusinessException("Erreur interne : Erreur de configuration, CF type Inconnu : "+cfType);
			}
		}
		return hasDifferentValue;
	}
	
	/**
	 * Compares this period's property against oldValue, and returns false without reading the
	 * property when oldValue is null.
	 */
	public boolean hasDifferentValue(String cf,String cfType) {
		boolean hasDifferentValue = false;
		if (oldValue!=null) {
			switch (cfType) {
				case "String":
					String currentValue = (String) this.getPropertyNullSafe(cf);
					String periodOldValue = (String) oldValue;
					if (!StringUtils.equals(currentValue, periodOldValue)) {
						hasDifferentValue = true;
					}
					break;
				case "Double":
					Double currentValueDouble = (Double) this.getPropertyNullSafe(cf);
					Double periodOldValueDouble = (Double) oldValue;
					// A missing current value counts as a change; Double.compareTo treats 0.0 and
					// -0.0 as different and NaN as equal to itself.
					if (currentValueDouble == null || currentValueDouble.compareTo(periodOldValueDouble)!=0) {
						hasDifferentValue = true;
					}
					break;
				case "BigDecimal":
					BigDecimal currentValueBigDecimal = (BigDecimal) this.getPropertyNullSafe(cf);
					BigDecimal periodOldValueBigDecimal = (BigDecimal) oldValue;
					// compareTo ignores scale, so 1.0 and 1.00 count as equal here.
					if (currentValueBigDecimal == null || currentValueBigDecimal.compareTo(periodOldValueBigDecimal)!=0) {
						hasDifferentValue = true;
					}
					break;
				case "Long":
					Long currentValueLong = (Long) this.getPropertyNullSafe(cf);
					Long oldValueLong = (Long) oldValue;
					if ((currentValueLong != null && oldValueLong == null) || 
						(currentValueLong == null && oldValueLong != null) || 
						(currentValueLong != null && oldValueLong != null && currentValueLong.compareTo(oldValueLong) != 0)) {
						hasDifferentValue = true;
					}
					break;
				default:
					throw new BusinessException("Erreur interne : Erreur de configuration, CF type Inconnu : "+cfType);
			}
		}
		return hasDifferentValue;
	}

	/**
	 * The field is assigned before checkPeriod runs, so when it throws, the instance already holds
	 * the new date.
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate != null ? DateUtils.setTimeToZero(endDate) : endDate;
		checkPeriod();
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate != null ? DateUtils.setTimeToZero(startDate) : startDate;
		checkPeriod();
	}

	public String getFormattedStartDate() {
		return getFormattedDate(this.startDate);
	}

	public String getFormattedEndDate() {
		return getFormattedDate(this.endDate);
	}

	@Override
	public String toString() {

		StringBuilder toStringBuilder = new StringBuilder("[");

		toStringBuilder.append("startDate=").append(getFormattedStartDate());
		toStringBuilder.append(" endDate=").append(getFormattedEndDate());
		toStringBuilder.append(" yearDays=").append(getNbYearDays());

		// Properties print as key=value pairs separated by spaces, and the trailing space is
		// removed afterwards.
		if (MapUtils.isNotEmpty(properties)) {
			toStringBuilder.append(" ");
			properties.forEach((k, v) -> toStringBuilder.append(k).append("=").append(v).append(" "));
			// Supression du dernier espace pour une bonne presentation
			toStringBuilder.deleteCharAt(toStringBuilder.lastIndexOf(" "));
		}

		toStringBuilder.append("]");

		return toStringBuilder.toString();
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}

	/**
	 * Orders by start date only, so periods with the same start compare as equal whatever their
	 * end or properties; a null start date on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(PeriodDto o) {
		return this.getStartDate().compareTo(o.getStartDate());
	}

}
