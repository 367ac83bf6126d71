/*
 * Computes a simulated billing breakdown for one subscription over a list of requested periods,
 * using one native SQL query. getSimulatedBilling validates the request and looks up the
 * subscription. buildNativeQuery then joins the four query fragments, adding one numbered
 * placeholder triple per period. The caller binds parameters in that same order and maps each
 * result row into a response item. The query prorates each overlapping simulated operation's
 * quantity and amounts by the days it spends inside a period, and labels each period with a
 * coverage status.
 */
package org.cyberix.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.dto.simulation.PeriodDto;
import org.cyberix.api.dto.simulation.SimulatedBillingActionStatus;
import org.cyberix.api.dto.simulation.SimulatedBillingDto;
import org.cyberix.api.dto.simulation.SimulatedBillingResponseDto;
import org.cyberix.api.dto.simulation.SimulatedBillingStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.SubscriptionService;

@Stateless
public class ObrotoSimulatedBillingApi extends BaseApi {

    /**
     * Each of the three sums has four cases: the operation starts before the period and ends
     * inside it, lies fully inside, starts inside and runs past the end, or covers the whole
     * period. Its share is the days inside the period over the operation's days, counting both
     * ends. Example: an operation from Jan 1 to Jan 31 with quantity 31, against a period from Jan
     * 10 to Feb 15, gives 31 * (21 + 1) / (30 + 1) = 22. A charge whose simulation flag is false
     * or absent adds 0.
     */
    private static final String SIMULATED_BILLING_QUERY_PART_0 = "select periods.period_id as id_periode, " +
            "date(min(so.start_date)) as date_debut, date(max(so.end_date)) as date_fin, " +
            "sum( case when sc.simulation_quantity and date(so.start_date) < date(periods.date_debut) and date(so.end_date) <= date(periods.date_fin)"+
            " then so.quantity * (date_part('day', so.end_date - periods.date_debut) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " when sc.simulation_quantity and date(so.start_date) >= date(periods.date_debut) and date(so.end_date) <= date(periods.date_fin)"+
            " then so.quantity"+
            " when sc.simulation_quantity and date(so.start_date) >= date(periods.date_debut) and date(so.end_date) > date(periods.date_fin)"+
            " then so.quantity * (date_part('day', periods.date_fin - so.start_date) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " when sc.simulation_quantity and date(so.start_date) < date(periods.date_debut) and date(so.end_date) > date(periods.date_fin)"+
            " then so.quantity * (date_part('day', periods.date_fin - cast(periods.date_debut as timestamp)) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " else 0 end ) as quantite,"+
            " sum( case when sc.simulation_amount and date(so.start_date) < date(periods.date_debut) and date(so.end_date) <= date(periods.date_fin)"+
            " then so.amount_with_tax * (date_part('day', so.end_date - periods.date_debut) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " when sc.simulation_amount and date(so.start_date) >= date(periods.date_debut) and date(so.end_date) <= date(periods.date_fin)"+
            " then amount_with_tax"+
            " when sc.simulation_amount and date(so.start_date) >= date(periods.date_debut) and date(so.end_date) > date(periods.date_fin)"+
            " then so.amount_with_tax * (date_part('day', periods.date_fin - so.start_date) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " when sc.simulation_amount and date(so.start_date) < date(periods.date_debut) and date(so.end_date) > date(periods.date_fin)"+
            " then so.amount_with_tax * (date_part('day', periods.date_fin - cast(periods.date_debut as timestamp)) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " else 0 end ) as montant_ttc,"+
            " sum( case when sc.simulation_amount and date(so.start_date) < date(periods.date_debut) and date(so.end_date) <= date(periods.date_fin)"+
            " then so.amount_without_tax * (date_part('day', so.end_date - periods.date_debut) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " when sc.simulation_amount and date(so.start_date) >= date(periods.date_debut) and date(so.end_date) <= date(periods.date_fin)"+
            " then amount_without_tax"+
            " when sc.simulation_amount and date(so.start_date) >= date(periods.date_debut) and date(so.end_date) > date(periods.date_fin)"+
            " then so.amount_without_tax * (date_part('day', periods.date_fin - so.start_date) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " when sc.simulation_amount and date(so.start_date) < date(periods.date_debut) and date(so.end_date) > date(periods.date_fin)"+
            " then so.amount_without_tax * (date_part('day', periods.date_fin - cast(periods.date_debut as timestamp)) + 1) / (date_part('day', so.end_date - so.start_date) + 1)"+
            " else 0 end ) as montant_ht,"+
            " case when min(so.start_date) is null then 'NO_DATA'"+
            " when date(periods.date_debut) < date(sub.subscription_date) then 'ERR_DATE'"+
            " when date(periods.date_debut) = min(so.start_date) and date(periods.date_fin) = max(so.end_date) then 'ALL_DATA'"+
            " else 'PARTIAL_DATA' end as statut from ( select period.period_id as period_id, date(period.date_debut) as date_debut, date(period.date_fin) as date_fin from (";

    /**
     * Template for one period row. buildNativeQuery replaces periodIdP, fromP and toP with
     * numbered placeholders, so the bound id must cast to integer and from/to must be
     * year-month-day text.
     */
    private static String SIMULATED_BILLING_QUERY_PART_1 = " select cast(periodIdP as integer) as period_id, to_timestamp(fromP, 'yyyy-MM-dd') as date_debut, to_timestamp(toP, 'yyyy-MM-dd') as date_fin";

    /**
     * Closes the period derived table and opens the left join to operations; the subscription-code
     * placeholder is appended right after this fragment. The left join keeps periods with no
     * matching operation, so they come out with zero sums and the NO_DATA status.
     */
    private static final String SIMULATED_BILLING_QUERY_PART_2 = " ) as period )" +
            " as periods left join ct_simulated_operation so"+
            " on (so.subscription = ";

    /**
     * Keeps only operations whose dates overlap the period, inclusive at both ends. Only charges
     * marked simulated supply the flags, and the subscription row supplies the date used for
     * ERR_DATE. The subscription date is grouped so it can be compared outside an aggregate, and
     * rows are ordered by period id.
     */
    private static String SIMULATED_BILLING_QUERY_PART_3 = "" +
            " and date(so.start_date) <= date(periods.date_fin) and date(so.end_date) >= date(periods.date_debut))"+
            " left join ct_simulated_charges sc on (so.code = sc.charge_code and sc.simulated)"+
            " left join billing_subscription sub on so.subscription = sub.code"+
            " group by periods.period_id, periods.date_debut, periods.date_fin, sub.subscription_date"+
            " order by periods.period_id asc";

    @Inject
    private SubscriptionService subscriptionService;

    /**
     * A blank code, an unknown subscription, an empty period list or any exception yields FAILED.
     * Rows from the query yield SUCCESS with one item per row.
     */
    public SimulatedBillingActionStatus getSimulatedBilling(SimulatedBillingDto simulatedBillingDto) {		
        try {	
        	if(simulatedBillingDto != null) {
	            String subscriptionCode = simulatedBillingDto.getSubscriptionCode();
	            // Null, empty and whitespace-only codes all fail here, before any lookup.
	            if(!StringUtils.isNotBlank(subscriptionCode)) {
	                return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, "Missing Parameter SubscriptionCode");
	            }
	            // RECHERCHE DE LA SUBSCRIPTION DANS CYBERIX
	            Subscription subscription = subscriptionService.findByCode(subscriptionCode);
	            // SI EN ERREUR OU NULL, RETOURNE UN ERROR
	            if(subscription != null) {
	                List<PeriodDto> periods = simulatedBillingDto.getPeriods();
	                if(!CollectionUtils.isNotEmpty(periods)) {
	                    return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, "Missing Parameter periods");
	                }
	                // BUILD THE NATIVE QUERY
	                String query = buildNativeQuery(subscriptionCode, periods);
	                EntityManager entityManager = subscriptionService.getEntityManager();
	                Query nativeQuery = entityManager.createNativeQuery(query);
	                // Binds in the exact order buildNativeQuery numbered the placeholders: id,
	                // from and to for each period, filling 1 to 3n, then the subscription code at
	                // 3n+1. Changing one loop without the other misaligns every parameter.
	                int position = 1;
	                for(PeriodDto p : periods) {
	                    nativeQuery.setParameter(position++, p.getPeriodId());
	                    nativeQuery.setParameter(position++, p.getFrom());
	                    nativeQuery.setParameter(position++, p.getTo());
	                }
	                nativeQuery.setParameter(position, subscriptionCode);
	                List<Object[]> resultList = nativeQuery.getResultList();
	                if(CollectionUtils.isNotEmpty(resultList)) {
	                    List<SimulatedBillingResponseDto> data = new ArrayList<>();
	                    for(Object[] line : resultList) {
	                    	// Columns follow the select order: period id, first start, last end,
	                    	// quantity, amount with tax, amount without tax, status. The id is
	                    	// read as Integer because the query casts it, and the sums as double;
	                    	// a null sum becomes zero and a null status becomes N/A.
	                    	Long periodId = line[0] != null ? ((Integer) line[0]).longValue() : null;
	                        Date minDate = (Date) line[1];
	                        Date maxDate = (Date) line[2];
	                        BigDecimal quantity = line[3] != null ? BigDecimal.valueOf((double) line[3]) : BigDecimal.ZERO;
	                        BigDecimal montantTtc = line[4] != null ? BigDecimal.valueOf((double) line[4]) : BigDecimal.ZERO;
	                        BigDecimal montantHt = line[5] != null ? BigDecimal.valueOf((double) line[5]) : BigDecimal.ZERO;
	                        String status = line[6] != null ? (String) line[6] : "N/A";
	                        data.add(new SimulatedBillingResponseDto(periodId, minDate, maxDate, quantity, montantTtc, montantHt, status));
	                    }	
	                    SimulatedBillingActionStatus simulatedBillingActionStatus = new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.SUCCESS, "");
	                    simulatedBillingActionStatus.setData(data);
	                    return simulatedBillingActionStatus;
	                }
	            } else if(subscription == null) {
	              // An unknown code is reported as a failure naming the code, rather than as empty
	              // data.
	              return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, "No subscription found with code "+subscriptionCode);
	            }
        	}
        } catch (Exception e) {
			// Any failure in the lookup, the query or the column casts ends here and is returned
			// as FAILED with the exception message.
			log.error(e.getLocalizedMessage(), e);
			return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.FAILED, e.getLocalizedMessage());
        }
        // Reached for a null request or when the query returns no rows; both count as success with
        // the NO_DATA message.
        return new SimulatedBillingActionStatus(SimulatedBillingStatusEnum.SUCCESS, "NO_DATA");
    }

    /**
     * Wraps one period subselect per period in the fixed fragments, joining the subselects with
     * union, which also drops exact duplicate period rows. Placeholders are numbered in sequence:
     * with two periods, the periods take ?1 to ?6 and the subscription code takes ?7. No value is
     * written into the SQL text here; all are bound later by the caller.
     */
    private String buildNativeQuery(String subscriptionCode, List<PeriodDto> periods) {
        StringBuilder queryBuilder = new StringBuilder(SIMULATED_BILLING_QUERY_PART_0);
        boolean firstTime = true;
        int position = 1;
        for(PeriodDto p : periods) {
            if(!firstTime) {
                queryBuilder.append(" union ");
            }
            String periodQuery = SIMULATED_BILLING_QUERY_PART_1;
            periodQuery = periodQuery.replace("periodIdP", "?" + position++);
            periodQuery = periodQuery.replace("fromP", "?" + position++);
            periodQuery = periodQuery.replace("toP", "?" + position++);
            queryBuilder.append(periodQuery);
            firstTime = false;
        }
        queryBuilder.append(SIMULATED_BILLING_QUERY_PART_2);
        // After the loop's post-increments, position already points one past the last period
        // placeholder, so the subscription code gets the next number.
        queryBuilder.append("?" + position);
        queryBuilder.append(SIMULATED_BILLING_QUERY_PART_3);
        String query = queryBuilder.toString();
        log.info("final query {}", query);
        return query;
    }
}
