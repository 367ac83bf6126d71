/*
 * Request for one simulated billing: the subscription code to look up and the periods to bill,
 * each answered by one response line in the same order.
 */
package org.cyberix.api.dto.simulation;

import java.util.List;

public class SimulatedBillingDto {

    private String subscriptionCode;
    private List<PeriodDto> periods;

    public SimulatedBillingDto(String subscriptionCode, List<PeriodDto> periods) {
        this.subscriptionCode = subscriptionCode;
        this.periods = periods;
    }

    public String getSubscriptionCode() {
        return subscriptionCode;
    }

    public List<PeriodDto> getPeriods() {
        return periods;
    }
}
