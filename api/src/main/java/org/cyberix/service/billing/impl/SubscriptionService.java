/*
 * Stateless bean that looks up billing subscriptions by code through the container-injected
 * EntityManager.
 */
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.model.billing.Subscription;

@Stateless
public class SubscriptionService {

    @PersistenceContext
    private EntityManager entityManager;

    public Subscription findByCode(String code) {
        List<Subscription> subscriptions = entityManager
                .createQuery("select s from Subscription s where s.code = :code", Subscription.class)
                .setParameter("code", code).getResultList();
        // getResultList keeps an unknown code from throwing: it yields null instead, and with
        // duplicate codes the first row returned wins.
        return subscriptions.isEmpty() ? null : subscriptions.get(0);
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }
}
