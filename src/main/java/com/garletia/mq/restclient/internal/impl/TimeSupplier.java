package com.garletia.mq.restclient.internal.impl;

/**
 * Simple helper class used to get the current time.
 *
 */
public class TimeSupplier {

    /**
     * Wall-clock milliseconds, so values jump if the system clock changes.
     */
    public long get() {
        return System.currentTimeMillis();
    }
}
