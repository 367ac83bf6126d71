/*
 * JPA entity for table billing_subscription mapping only id and code; lookups by code go through
 * SubscriptionService.
 */
package org.cyberix.model.billing;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "billing_subscription")
public class Subscription {

    @Id
    private Long id;

    private String code;

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
