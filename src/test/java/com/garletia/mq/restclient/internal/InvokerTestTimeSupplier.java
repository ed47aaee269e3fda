/*
 * Test clock that passes the new time to a TimeAware listener after every advance, so time-driven
 * code reacts as the clock moves.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.utils.TestTimeSupplier;

public class InvokerTestTimeSupplier extends TestTimeSupplier {

    private final TimeAware timeAware;

    public InvokerTestTimeSupplier(long initialTime, TimeAware timeAware) {
        super(initialTime);
        this.timeAware = timeAware;
    }

    @Override
    public void addMilliseconds(long millis) {
        super.addMilliseconds(millis);
        timeAware.timeIs(get());
    }

    /**
     * Steps one millisecond at a time so the listener sees every instant instead of a single jump.
     */
    public void addMillisecondsRealTime(long millis) {
        for (int i = 0; i < millis; i++) {
            addMilliseconds(1);
        }
    }
}
