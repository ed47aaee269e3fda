/*
 * Lock contract offering acquire, release and an interruptible wait bounded in seconds.
 */
package com.garletia.mq.restclient.circuit;

public interface CircuitTestingLock {

    boolean acquire();

    boolean release();

    boolean await(int waitTimeInSeconds) throws InterruptedException;

}
