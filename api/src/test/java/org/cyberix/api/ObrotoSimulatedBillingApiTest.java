/*
 * Integration test that boots the same embedded container as the runner, seeds the database over
 * plain JDBC, and checks the simulated billing results line by line through
 * ObrotoSimulatedBillingMain.format. Setup runs once per class and deletes the SUB_TEST, CH_ALL
 * and CH_QTY rows before inserting them again, so reruns start from the same data. One test checks
 * prorated per-period output and statuses, the other checks the failure messages for bad input.
 */
package org.cyberix.api;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.ejb.embeddable.EJBContainer;

import org.cyberix.api.dto.simulation.PeriodDto;
import org.cyberix.api.dto.simulation.SimulatedBillingActionStatus;
import org.cyberix.api.dto.simulation.SimulatedBillingDto;
import org.cyberix.api.dto.simulation.SimulatedBillingStatusEnum;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObrotoSimulatedBillingApiTest {

    private static EJBContainer container;
    private static ObrotoSimulatedBillingApi api;

    @BeforeClass
    public static void start() throws Exception {
        Properties properties = ObrotoSimulatedBillingMain.containerProperties();
        container = EJBContainer.createEJBContainer(properties);
        api = (ObrotoSimulatedBillingApi) container.getContext().lookup(ObrotoSimulatedBillingMain.API_NAME);
        try (Connection connection = DriverManager.getConnection(properties.getProperty("cyberix.JdbcUrl"),
                properties.getProperty("cyberix.UserName"), properties.getProperty("cyberix.Password"));
                Statement statement = connection.createStatement()) {
            // Removes rows left by an earlier run so the inserts below do not duplicate data.
            statement.execute("delete from ct_simulated_operation where subscription = 'SUB_TEST'");
            statement.execute("delete from ct_simulated_charges where charge_code in ('CH_ALL', 'CH_QTY')");
            statement.execute("delete from billing_subscription where code = 'SUB_TEST'");
            statement.execute("insert into billing_subscription (code, subscription_date) values ('SUB_TEST', '2024-01-01')");
            statement.execute("insert into ct_simulated_charges values ('CH_ALL', true, true, true), ('CH_QTY', true, true, false)");
            // The third row spans 2024-02-22 to 2024-03-09, 17 days counting both ends, with
            // quantity 17, so each day is worth one unit.
            statement.execute("insert into ct_simulated_operation values"
                    + " ('SUB_TEST', 'CH_ALL', '2024-01-01', '2024-01-31', 10, 120, 100),"
                    + " ('SUB_TEST', 'CH_QTY', '2024-01-10', '2024-01-20', 5, 60, 50),"
                    + " ('SUB_TEST', 'CH_ALL', '2024-02-22', '2024-03-09', 17, 34, 17),"
                    + " ('SUB_TEST', 'CH_ALL', '2023-12-01', '2023-12-31', 3, 6, 5)");
        }
    }

    @AfterClass
    public static void stop() {
        container.close();
    }

    /**
     * Wraps the varargs periods into one request for the given code.
     */
    private static SimulatedBillingActionStatus bill(String subscriptionCode, PeriodDto... periods) {
        return api.getSimulatedBilling(new SimulatedBillingDto(subscriptionCode, Arrays.asList(periods)));
    }

    @Test
    public void billsEachPeriodProratedByDays() {
        SimulatedBillingActionStatus result = bill("SUB_TEST", new PeriodDto(1L, "2024-01-01", "2024-01-31"),
                new PeriodDto(2L, "2024-02-01", "2024-02-29"), new PeriodDto(3L, "2024-03-01", "2024-03-31"),
                new PeriodDto(4L, "2024-05-01", "2024-05-31"), new PeriodDto(5L, "2023-12-01", "2023-12-31"),
                new PeriodDto(6L, "2024-02-22", "2024-02-29"));
        assertEquals(SimulatedBillingStatusEnum.SUCCESS, result.getStatus());
        // Period 1 gets quantity 10 + 5 from both January rows but amounts only from the CH_ALL
        // row. Periods 2 and 3 split the 17-day row into 8 and 9 days: 17 * 8 / 17 = 8 and 34 * 8
        // / 17 = 16. Period 4 finds no row. Period 5 lies before the 2024-01-01 subscription date
        // and keeps the December row whole, with ERR_DATE.
        assertEquals(Arrays.asList("1 2024-01-01 2024-01-31 15.0 120.0 100.0 ALL_DATA",
                "2 2024-02-22 2024-03-09 8.0 16.0 8.0 PARTIAL_DATA", "3 2024-02-22 2024-03-09 9.0 18.0 9.0 PARTIAL_DATA",
                "4 null null 0.0 0.0 0.0 NO_DATA", "5 2023-12-01 2023-12-31 3.0 6.0 5.0 ERR_DATE",
                "6 2024-02-22 2024-03-09 8.0 16.0 8.0 PARTIAL_DATA"),
                result.getData().stream().map(ObrotoSimulatedBillingMain::format).collect(Collectors.toList()));
    }

    @Test
    public void failsWithoutCodeSubscriptionOrPeriods() {
        // A blank code is reported as missing even though no periods are given either, so the code
        // check comes first.
        assertEquals("FAILED Missing Parameter SubscriptionCode", describe(bill(" ")));
        assertEquals("FAILED No subscription found with code NOPE", describe(bill("NOPE", new PeriodDto(1L, "2024-01-01", "2024-01-31"))));
        assertEquals("FAILED Missing Parameter periods",
                describe(api.getSimulatedBilling(new SimulatedBillingDto("SUB_TEST", Collections.emptyList()))));
    }

    private static String describe(SimulatedBillingActionStatus status) {
        return status.getStatus() + " " + status.getMessage();
    }
}
