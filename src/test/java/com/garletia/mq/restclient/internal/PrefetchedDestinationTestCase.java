/*
 * Checks that PrefetchedDestination hands out one prefetched batch across several receive calls.
 * setup stubs the circuit breaker as closed and the message preserver as never expired. It then
 * builds a ScheduledPrefetcher over the mocked destination, with batch size 3, lock TTL 120000 ms
 * and a retrieve frequency of 5000 ms, and a PrefetchedDestination that reads from it. The test's
 * callback runs on a real single-thread executor, so tearDown stops the prefetcher and shuts that
 * executor down.
 */
package com.garletia.mq.restclient.internal;

import com.google.common.collect.ImmutableList;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.internal.impl.PrefetchedDestination;
import com.garletia.mq.restclient.internal.impl.ScheduledPrefetcher;
import com.garletia.mq.restclient.utils.TestUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class PrefetchedDestinationTestCase {

    @Mock private MQCircuitBreaker circuitBreaker;
    @Mock private MessagePreserver messagePreserver;
    @Mock private Destination destinationMock;

    private PrefetchedDestination prefetchedDestination;
    private ScheduledPrefetcher prefetcher;
    private ScheduledExecutorService testExecutor;
    
    @Before
    public void setup() {
        int batchSize = 3;
        long retrieveFrequency = 5000;
        long lockTimeToLive = 120000;
        testExecutor = Executors.newSingleThreadScheduledExecutor();

        Mockito.when(messagePreserver.isExpired(Matchers.anyString())).thenReturn(false);
        Mockito.when(messagePreserver.remove(Matchers.anyString())).thenReturn(false);
        // Every breaker query answers as a closed circuit, and both acquireCircuitLock and
        // releaseCircuitLock return false.
        Mockito.when(circuitBreaker.getState()).thenReturn(MQCircuitBreaker.CircuitState.CLOSED);
        Mockito.when(circuitBreaker.isClosed()).thenReturn(true);
        Mockito.when(circuitBreaker.isOpen()).thenReturn(false);
        Mockito.when(circuitBreaker.isHalfOpen()).thenReturn(false);
        Mockito.when(circuitBreaker.acquireCircuitLock()).thenReturn(false);
        Mockito.when(circuitBreaker.releaseCircuitLock()).thenReturn(false);
        prefetcher = new ScheduledPrefetcher(destinationMock, batchSize, lockTimeToLive, retrieveFrequency, messagePreserver, circuitBreaker, 480000);
        prefetchedDestination = new PrefetchedDestination(destinationMock, prefetcher);
    }

    @After
    public void tearDown() {
        prefetcher.stop();
        testExecutor.shutdown();
    }

    @Test
    public void retrieveMessagesOnlyOnceManyGets() throws InterruptedException {
        AtomicBoolean dispatched = new AtomicBoolean(false);
        Mockito.when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.NOT_CONFIGURED);

        // compareAndSet lets only the first subscription deliver the three messages. Later fetch
        // rounds deliver nothing, so a second batch cannot hide a receive that fetched again.
        CountDownLatch latch = TestUtils.setDestinationCallBackOnSubscribe(destinationMock, testExecutor, o -> {
            if (dispatched.compareAndSet(false, true)) {
                o.onSuccess(ImmutableList.of(
                        TestUtils.createTestMessage("0"),
                        TestUtils.createTestMessage("1"),
                        TestUtils.createTestMessage("2")));
            }
        });
        
        prefetcher.start();
        // The test blocks on the latch returned by TestUtils, so no receive starts until that
        // latch is released.
        latch.await();
        ArrayList<String> ids = new ArrayList<>(3);
        // Each receive takes the first message of its result. Because only one batch of three is
        // ever delivered, seeing all three distinct ids shows that the batch was shared out across
        // the three calls.
        ids.add(prefetchedDestination.receive().getValue().get(0).getMessageId());
        ids.add(prefetchedDestination.receive().getValue().get(0).getMessageId());
        ids.add(prefetchedDestination.receive().getValue().get(0).getMessageId());
        Assert.assertThat(ids, org.hamcrest.Matchers.containsInAnyOrder("id-0", "id-1", "id-2"));
    }

}
