/*
 * One result line per requested period: the period id, the min and max dates of the data used, the
 * prorated quantity, the amounts with and without tax, and a per-period status. Fields are set
 * only in the constructor; for a period with no data the test expects null dates and zero values.
 */
package org.cyberix.api.dto.simulation;

import java.math.BigDecimal;
import java.util.Date;

public class SimulatedBillingResponseDto {

    private Long periodId;
    private Date minDate;
    private Date maxDate;
    private BigDecimal quantity;
    private BigDecimal amountWithTax;
    private BigDecimal amountWithoutTax;
    /**
     * Plain string such as ALL_DATA or ERR_DATE in the test, kept apart from the call-level enum.
     */
    private String status;

    public SimulatedBillingResponseDto(Long periodId, Date minDate, Date maxDate, BigDecimal quantity,
            BigDecimal amountWithTax, BigDecimal amountWithoutTax, String status) {
        this.periodId = periodId;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.quantity = quantity;
        this.amountWithTax = amountWithTax;
        this.amountWithoutTax = amountWithoutTax;
        this.status = status;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getAmountWithTax() {
        return amountWithTax;
    }

    public BigDecimal getAmountWithoutTax() {
        return amountWithoutTax;
    }

    public String getStatus() {
        return status;
    }
}
