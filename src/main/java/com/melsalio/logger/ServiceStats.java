/*
 * Keeps a success and a failure count per service name. Each report updates the counts and logs
 * both totals at info level.
 */
package com.melsalio.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the successes and failures of each outside speech service and logs them.
 */
public class ServiceStats {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServiceStats");
    /**
     * Each array holds successes at index 0 and failures at index 1; the synchronized report
     * method guards every access.
     */
    private static final Map<String, int[]> counts = new HashMap<>();

    public static void reportSuccess(String service) {
        report(service, 0);
    }

    public static void reportFailure(String service) {
        report(service, 1);
    }

    private static synchronized void report(String service, int index) {
        int[] count = counts.get(service);
        if (count == null) {
            count = new int[2];
            counts.put(service, count);
        }
        count[index]++;
        // After one failure and then two successes the line reads "svc: 2 succeeded, 1 failed".
        LOGGER.info(service + ": " + count[0] + " succeeded, " + count[1] + " failed");
    }
}
