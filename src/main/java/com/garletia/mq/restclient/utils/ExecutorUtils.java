/*
 * Stops an executor by requesting an orderly shutdown, then polling for termination a bounded
 * number of times.
 */
package com.garletia.mq.restclient.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorUtils.class);

	public static void stopExecutorService(ExecutorService executorService) {
		executorService.shutdown();
		// The loop polls at most six times for 100 ms each: five polls use up the retries from 5
		// down to 0, and the sixth failed poll exits. If tasks are still running after about 600
		// ms, the method returns without forcing them.
		int retries = 5;
		try {
			while (!executorService.awaitTermination(100, TimeUnit.MILLISECONDS) && retries > 0) {
				retries--;
			}
		} catch (InterruptedException e) {
			LOGGER.debug("Thread was interrupted while shutting down the executor service");
			// shutdownNow is reached only when the waiting thread is interrupted.
			executorService.shutdownNow();
		}
	}
}
