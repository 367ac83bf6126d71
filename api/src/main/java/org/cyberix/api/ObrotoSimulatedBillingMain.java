/*
 * Command-line runner that starts an embedded EJB container with a PostgreSQL data source, looks
 * up the simulated billing bean by its global JNDI name, and sends it one request built from the
 * arguments. The first argument is the subscription code and each later one becomes a PeriodDto.
 * The call's status and message print first, then one formatted line per response entry.
 * containerProperties is shared with the integration test, so both reach the same database.
 */
package org.cyberix.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

import org.cyberix.api.dto.simulation.PeriodDto;
import org.cyberix.api.dto.simulation.SimulatedBillingActionStatus;
import org.cyberix.api.dto.simulation.SimulatedBillingDto;
import org.cyberix.api.dto.simulation.SimulatedBillingResponseDto;

/**
 * Démarre l'API de facturation simulée dans un conteneur EJB embarqué.
 * Usage : <subscriptionCode> <periodId>:<from>:<to> ... (dates yyyy-MM-dd)
 * Base de données : propriétés système cyberix.db.url, cyberix.db.user, cyberix.db.password.
 */
public class ObrotoSimulatedBillingMain {

    /**
     * Global JNDI name the bean is published under; the test looks it up by the same name.
     */
    public static final String API_NAME = "java:global/cyberix/ObrotoSimulatedBillingApi";

    public static Properties containerProperties() {
        Properties properties = new Properties();
        properties.put("cyberix", "new://Resource?type=DataSource");
        properties.put("cyberix.JdbcDriver", "org.postgresql.Driver");
        properties.put("cyberix.JdbcUrl", System.getProperty("cyberix.db.url", "jdbc:postgresql://localhost:5432/cyberix"));
        properties.put("cyberix.UserName", System.getProperty("cyberix.db.user", "postgres"));
        properties.put("cyberix.Password", System.getProperty("cyberix.db.password", ""));
        return properties;
    }

    /**
     * Space-separated fields in a fixed order that the test's expected strings depend on; null
     * dates print as the text null.
     */
    public static String format(SimulatedBillingResponseDto line) {
        return line.getPeriodId() + " " + line.getMinDate() + " " + line.getMaxDate() + " " + line.getQuantity() + " "
                + line.getAmountWithTax() + " " + line.getAmountWithoutTax() + " " + line.getStatus();
    }

    public static void main(String[] args) throws Exception {
        EJBContainer container = EJBContainer.createEJBContainer(containerProperties());
        try {
            ObrotoSimulatedBillingApi api = (ObrotoSimulatedBillingApi) container.getContext().lookup(API_NAME);
            List<PeriodDto> periods = new ArrayList<>();
            // Starts at 1 because args[0] is the subscription code; a token without three
            // colon-separated parts throws here, and the finally block still closes the container.
            for (int i = 1; i < args.length; i++) {
                String[] period = args[i].split(":");
                periods.add(new PeriodDto(Long.valueOf(period[0]), period[1], period[2]));
            }
            SimulatedBillingActionStatus result = api.getSimulatedBilling(new SimulatedBillingDto(args[0], periods));
            System.out.println(result.getStatus() + " " + result.getMessage());
            if (result.getData() != null) {
                for (SimulatedBillingResponseDto line : result.getData()) {
                    System.out.println(format(line));
                }
            }
        } finally {
            container.close();
        }
    }
}
