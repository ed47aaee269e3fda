/*
 * Checks that NoOpCircuitBreaker never trips: its state stays CLOSED through repeated failures,
 * its lock can never be acquired or released, and awaitCircuitLock returns true.
 */
package com.garletia.mq.restclient.circuit;

import com.garletia.mq.restclient.circuit.impl.NoOpCircuitBreaker;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import org.junit.Before;
import org.junit.Test;

public class NoOpCircuitBreakerTestCase
{
    private NoOpCircuitBreaker noOpCircuitBreaker;

    @Before
    public void setUp() throws Exception
    {
        noOpCircuitBreaker = new NoOpCircuitBreaker();
    }
    
    @Test
    public void lockIsNeverAcquired() {
        assertThat(noOpCircuitBreaker.acquireCircuitLock(), is(false));
        assertThat(noOpCircuitBreaker.releaseCircuitLock(), is(false));
        assertThat(noOpCircuitBreaker.acquireCircuitLock(), is(false));
        assertThat(noOpCircuitBreaker.releaseCircuitLock(), is(false));
    }

    @Test
    public void neverWaitsForLock() throws InterruptedException {
        assertThat(noOpCircuitBreaker.acquireCircuitLock(), is(false));
        // No lock is ever held, so the await reports success with its 100 ms limit.
        assertThat(noOpCircuitBreaker.awaitCircuitLock(100), is(true));
    }

    @Test
    public void stateIsAlwaysClosed() {
        assertThat(noOpCircuitBreaker.getState(), is(MQCircuitBreaker.CircuitState.CLOSED));

        for (int i = 0; i < 10; i++) {
            // onFailure returns the resulting state, which is still CLOSED after ten failures.
            assertThat(noOpCircuitBreaker.onFailure("TIMEOUT"), is(MQCircuitBreaker.CircuitState.CLOSED));
        }

        assertThat(noOpCircuitBreaker.getState(), is(MQCircuitBreaker.CircuitState.CLOSED));
    }
}
