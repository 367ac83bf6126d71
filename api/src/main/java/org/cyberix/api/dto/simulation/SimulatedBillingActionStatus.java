/*
 * Outcome of one simulated billing call: a status and message fixed at construction, plus response
 * lines attached later through setData. data is null until set, which the runner checks before
 * printing.
 */
package org.cyberix.api.dto.simulation;

import java.util.List;

public class SimulatedBillingActionStatus {

    private SimulatedBillingStatusEnum status;
    private String message;
    private List<SimulatedBillingResponseDto> data;

    public SimulatedBillingActionStatus(SimulatedBillingStatusEnum status, String message) {
        this.status = status;
        this.message = message;
    }

    public SimulatedBillingStatusEnum getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<SimulatedBillingResponseDto> getData() {
        return data;
    }

    public void setData(List<SimulatedBillingResponseDto> data) {
        this.data = data;
    }
}
