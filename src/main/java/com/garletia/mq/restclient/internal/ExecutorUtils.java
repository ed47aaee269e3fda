package com.garletia.mq.restclient.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality for the management of the {@link ExecutorService} lifecycle
 *
 */
public class ExecutorUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorUtils.class);

    /**
     * Shuts down the {@link ExecutorService} and waits until it terminates. This method gives executor service a grace
     * time of up to six waits of 100ms to shutdown.
     */
    public static void stopExecutorService(ExecutorService executorService) {
        executorService.shutdown();
        // Gives at most six waits of 100 ms, about 600 ms, after which the method returns even if
        // tasks are still running. An interrupt ends the wait early and is only logged.
        int i = 5;
        try {
            while (!executorService.awaitTermination(100, TimeUnit.MILLISECONDS) && i > 0) {
                i--;
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Thread was interrupted while shutting down the executor service");
        }
    }

}
