/*
 * Implements a counting circuit breaker that moves between CLOSED, OPEN and HALF_OPEN. onFailure
 * counts the failures whose type matches the allowlist and trips the circuit at the threshold. Any
 * other failure, and any success outside OPEN, closes it and resets the count. getState turns OPEN
 * into HALF_OPEN once the trip timeout has passed on a stopwatch started at trip time. In
 * HALF_OPEN, a caller can take the testing lock to probe the service while others wait on it; the
 * lock is released again on every open or close.
 */
package com.garletia.mq.restclient.circuit.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.garletia.mq.restclient.circuit.MQCircuitBreaker.CircuitState.CLOSED;
import static com.garletia.mq.restclient.circuit.MQCircuitBreaker.CircuitState.HALF_OPEN;
import static com.garletia.mq.restclient.circuit.MQCircuitBreaker.CircuitState.OPEN;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.google.common.base.Stopwatch;
import com.garletia.mq.restclient.circuit.CircuitTestingLock;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its equality uses only the configuration, so two breakers with the same name, allowlist,
 * threshold and timeout are equal whatever their current state or failure count.
 */
public class DefaultCircuitBreaker implements MQCircuitBreaker {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCircuitBreaker.class);

    private final String circuitName;
    private final long tripTimeout;
    private final int errorsThreshold;
    private final String errorsAllowlist;
    private final Stopwatch openTimeWatch;
    private final Predicate<String> errorMatcher;

    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final CircuitTestingLock circuitLock = new ReentrantCircuitTestLock();

    /**
     * Written by onFailure, onSuccess and getState; only openCircuit guards the change with a
     * lock.
     */
    private MQCircuitBreaker.CircuitState state;

    public DefaultCircuitBreaker(String circuitName, String errorTypes, int errorsThreshold, long tripTimeout, TimeUnit tripTimeoutUnit) {
        // A threshold of 1 trips on the first matching failure, while 0 or less is rejected.
        checkArgument(errorsThreshold > 0,
                      format("Errors threshold must be greater or equal to one, but Circuit Breaker was configured with a '%s' errors limit", errorsThreshold));
        // The timeout is checked in milliseconds whatever its unit: 500 MILLISECONDS fails, while
        // 1 SECONDS (1000 ms) passes.
        checkArgument(tripTimeoutUnit.toMillis(tripTimeout) >= 1000,
                      format("Trip timeout has to be at least one second, but Circuit Breaker was configured with tripTimeout of '%s' MILLIS",
                             tripTimeoutUnit.toMillis(tripTimeout)));

        this.circuitName = circuitName;
        this.errorsAllowlist = errorTypes;
        this.errorMatcher = createErrorMatcher(this.errorsAllowlist);
        this.errorsThreshold = errorsThreshold;
        // Stored as milliseconds to compare directly with the stopwatch; for example, 2 SECONDS
        // becomes 2000.
        this.tripTimeout = TimeUnit.MILLISECONDS.convert(tripTimeout, tripTimeoutUnit);
        this.openTimeWatch = Stopwatch.createUnstarted();
        this.state = MQCircuitBreaker.CircuitState.CLOSED;
    }

    @Override
    public void onSuccess() {
        if (!isOpen()) {
            closeCircuit();
        }
    }

    @Override
    public MQCircuitBreaker.CircuitState onFailure(String errorType) {
        // An error type outside the allowlist counts as a success and can close a half-open
        // circuit.
        if (errorMatcher.test(errorType)) {
            // Only closeCircuit resets the count. With a threshold of 3, the third matching
            // failure trips the circuit, and the count stays at or above 3 through OPEN and
            // HALF_OPEN.
            if (failureCount.incrementAndGet() >= errorsThreshold && !isOpen()) {
                openCircuit();
            }
            LOGGER.debug("State after failure: " + state.name());
        } else {
            onSuccess();
        }
        return state;
    }

    @Override
    public MQCircuitBreaker.CircuitState getState() {
        // OPEN only turns into HALF_OPEN through this read, so the trip timeout takes effect
        // lazily when the state is asked for.
        if (OPEN == state && tripTimeHasEvicted()) {
            this.state = HALF_OPEN;
        }
        return state;
    }

    @Override
    public boolean acquireCircuitLock() {
        // Returns false outside HALF_OPEN without touching the lock, so only a half-open circuit
        // can be probed.
        boolean acquired = isHalfOpen() && circuitLock.acquire();
        LOGGER.debug("Attempting to acquire circuit '{}' testing lock. Acquired: {}", circuitName, acquired);
        return acquired;
    }

    @Override
    public boolean awaitCircuitLock(int circuitLockTTL) throws InterruptedException {
        return circuitLock.await(circuitLockTTL);
    }

    @Override
    public boolean releaseCircuitLock() {
        boolean release = circuitLock.release();
        LOGGER.debug("Attempting to release circuit '{}' testing lock. Acquired: {}", circuitName, release);
        return release;
    }

    private boolean tripTimeHasEvicted() {
        // A stopwatch that is not running, because it was reset by closeCircuit or never started,
        // never counts as expired even if elapsed is compared.
        boolean running = openTimeWatch.isRunning();
        long elapsed = openTimeWatch.elapsed(MILLISECONDS);

        LOGGER.debug("ELAPSED TIME {} expected {} ", elapsed, tripTimeout);

        return running && elapsed >= tripTimeout;
    }

    private void openCircuit() {
        // Synchronized on the stopwatch so that concurrent failures restart it only once and do
        // not push back the HALF_OPEN moment.
        synchronized (openTimeWatch) {
            if (CLOSED.equals(state) || HALF_OPEN.equals(state)) {
                openTimeWatch.reset();
                openTimeWatch.start();
                // Wakes any callers blocked in awaitCircuitLock when a half-open probe fails and
                // the circuit reopens.
                circuitLock.release();
                this.state = OPEN;
                LOGGER.debug("Circuit '{}' tripped, moving to OPEN", circuitName);
            }
        }
    }

    private void closeCircuit() {
        if (isHalfOpen()) {
            LOGGER.debug("Circuit '{}' recovered, moving to CLOSED", circuitName);
        }
        this.state = CLOSED;
        circuitLock.release();
        failureCount.set(0);
        // Reset also stops the watch, so tripTimeHasEvicted stays false until the next trip.
        openTimeWatch.reset();
    }

    private Predicate<String> createErrorMatcher(String errorTypes) {
        // Matching is by substring of the whole allowlist string: with "TIMEOUT,SERVER_ERROR",
        // "TIMEOUT" matches. A null or blank allowlist counts every error.
        return errorTypes != null && !errorTypes.trim().isEmpty() ? (e) -> errorTypes.contains(e) : (e) -> true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DefaultCircuitBreaker that = (DefaultCircuitBreaker) o;
        return tripTimeout == that.tripTimeout &&
               errorsThreshold == that.errorsThreshold &&
               Objects.equals(circuitName, that.circuitName) &&
               Objects.equals(errorsAllowlist, that.errorsAllowlist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(circuitName, tripTimeout, errorsThreshold, errorsAllowlist);
    }
}
