/*
 * Stands in for a circuit breaker that never trips: it always reports CLOSED, never grants the
 * testing lock and never blocks callers on it.
 */
package com.garletia.mq.restclient.circuit.impl;

import com.garletia.mq.restclient.circuit.MQCircuitBreaker;

public class NoOpCircuitBreaker implements MQCircuitBreaker {

    @Override
    public void onSuccess() {

    }

    @Override
    public CircuitState onFailure(String errorType) {
        return CircuitState.CLOSED;
    }

    @Override
    public CircuitState getState() {
        return CircuitState.CLOSED;
    }

    @Override
    public boolean acquireCircuitLock() {
        return false;
    }

    @Override
    public boolean awaitCircuitLock(int circuitLockTTL) throws InterruptedException {
        // Returns at once with true, so callers never wait.
        return true;
    }

    @Override
    public boolean releaseCircuitLock() {
        return false;
    }
}
