/*
 * Tests for ScheduledPrefetcher that replace its executor with a test executor, which is shared
 * with a controllable time supplier, so advancing that supplier's time decides when receives on
 * the destination are seen. Each test gets a fresh destination and prefetcher from setup. It then
 * checks the receive count, the last receive time, or the order in which get returns messages.
 */
package com.garletia.mq.restclient.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.Destination;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;

public class ScheduledPrefetcherTest {

    private static final long START_TIME = 0L;

    private int batchSize;
    private long poolingTime;
    private long lockTimeToLive;
    private InvokerTestTimeSupplier timeSupplier;
    private TestDestination destination;
    private ScheduledPrefetcher prefetcher;

    @Before
    public void setup() {
        batchSize = 100;
        poolingTime = 0;
        // Lock time to live in milliseconds: 2 * 60 * 1000 = 120000.
        lockTimeToLive = 2 * 60 * 1000;

        // One executor goes both to the time supplier and, through createPrefetcher, to the
        // prefetcher, so they share a single schedule.
        TestScheduledExecutorService executorService = new TestScheduledExecutorService();
        timeSupplier = new InvokerTestTimeSupplier(START_TIME, executorService);

        destination = new TestDestination(timeSupplier);
        prefetcher = createPrefetcher(destination,
                batchSize,
                poolingTime,
                lockTimeToLive,
                executorService);
    }

    @Test
    public void retrieveMessagesOnStart() {
        assertThat(destination.getReceiveCount(), is(0));
        // A last receive time of -1 means no receive has happened yet, before any time has been
        // added.
        assertThat(destination.getLastReceiveTime(), is(-1L));

        timeSupplier.addMilliseconds(1L);

        assertThat(destination.getReceiveCount(), is(1));
        assertThat(destination.getLastReceiveTime(), is(1L));
    }

    @Test
    public void retrieveMessagePeriodically() {
        assertThat(destination.getLastReceiveTime(), is(-1L));

        timeSupplier.addMilliseconds(5000L);
        assertThat(destination.getLastReceiveTime(), is(timeSupplier.get()));

        timeSupplier.addMilliseconds(5000L);
        assertThat(destination.getLastReceiveTime(), is(timeSupplier.get()));
        // Two 5000 ms steps from a start of 0 give two receives, the last one at 10000.
        assertThat(destination.getReceiveCount(), is(2));
    }

    @Test
    public void prefetcherActsLikeAQueue() {
        destination.send(createTestMessage("1"));
        destination.send(createTestMessage("2"));
        destination.send(createTestMessage("3"));
        destination.send(createTestMessage("4"));

        assertThat(prefetcher.get().toBlocking().first().getId(), is("id-1"));
        assertThat(prefetcher.get().toBlocking().first().getId(), is("id-2"));
        assertThat(prefetcher.get().toBlocking().first().getId(), is("id-3"));
        // Three gets lead to only one receive call, so the later messages are served without
        // fetching again.
        assertThat(destination.getReceiveCount(), is(1));
    }

    private static AnypointMqMessage createTestMessage(String id) {
        // Ids and bodies are prefixed, so "1" becomes id "id-1" and body "body-1", which the
        // assertions above expect.
        return new TestMessage("id-" + id, "body-" + id);
    }

    private ScheduledPrefetcher createPrefetcher(Destination destination,
                                                 int batchSize,
                                                 long poolingTime,
                                                 long lockTimeToLive,
                                                 ScheduledExecutorService executorService) {
        // Overrides the executor factory so the prefetcher schedules its work on the executor
        // passed in.
        return new ScheduledPrefetcher(destination, batchSize, poolingTime, lockTimeToLive) {
            @Override
            protected ScheduledExecutorService createExecutorService() {
                return executorService;
            }
        };
    }

}
