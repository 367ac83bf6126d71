/*
 * Call-level outcome; per-period lines carry their own status strings.
 */
package org.cyberix.api.dto.simulation;

public enum SimulatedBillingStatusEnum {
    SUCCESS, FAILED
}
