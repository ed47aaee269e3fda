package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.internal.impl.TimeSupplier;

/**
 * A time supplier implementation to be used by tests.
 */
public class TestTimeSupplier extends TimeSupplier {

    /**
     * Changes only through addMilliseconds, so tests control exactly what get returns.
     */
    private long now;

    public TestTimeSupplier(long now) {
        this.now = now;
    }

    @Override
    public long get() {
        return now;
    }

    /**
     * Advance the time (milliseconds) that will be returned when time is queried
     */
    public void addMilliseconds(long milliseconds) {
        // Negative steps are rejected, so the supplied time never decreases.
        ClientUtils.checkArgument(milliseconds >= 0, "Hey, you're not Emmett Brown!");
        now += milliseconds;
    }
}
