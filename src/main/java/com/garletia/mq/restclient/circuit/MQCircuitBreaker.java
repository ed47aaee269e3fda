/*
 * Circuit breaker contract over three states, driven by success and failure reports, where
 * onFailure returns the resulting state. Each default isOpen, isClosed and isHalfOpen method
 * compares getState with one constant.
 */
package com.garletia.mq.restclient.circuit;

public interface MQCircuitBreaker {

    enum CircuitState { OPEN, CLOSED, HALF_OPEN}

    void onSuccess();

    CircuitState onFailure(String errorMessage);

    CircuitState getState();

    boolean acquireCircuitLock();

    boolean releaseCircuitLock();

    boolean awaitCircuitLock(int waitTimeInSeconds) throws InterruptedException;

    default boolean isOpen()
    {
        return CircuitState.OPEN == getState();
    }

    default boolean isClosed()
    {
        return CircuitState.CLOSED == getState();
    }

    default boolean isHalfOpen()
    {
        return CircuitState.HALF_OPEN == getState();
    }
}
