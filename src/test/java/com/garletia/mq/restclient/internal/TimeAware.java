package com.garletia.mq.restclient.internal;

/**
 * Told each time a test clock moves, e.g. by {@link InvokerTestTimeSupplier}.
 */
public interface TimeAware {

    void timeIs(long now);
}
