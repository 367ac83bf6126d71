/*
 * One requested billing period; periodId is chosen by the caller and copied into the matching
 * response line, so results can be matched back.
 */
package org.cyberix.api.dto.simulation;

public class PeriodDto {

    private Long periodId;
    // dates au format yyyy-MM-dd
    private String from;
    private String to;

    public PeriodDto(Long periodId, String from, String to) {
        this.periodId = periodId;
        this.from = from;
        this.to = to;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
