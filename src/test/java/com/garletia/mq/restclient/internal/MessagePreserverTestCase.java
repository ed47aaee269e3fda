/*
 * Checks lock renewal in DefaultMessagePreserver on a manual clock. setup wires one
 * TestScheduledExecutorService both as the clock's listener and as the preserver's executor. It
 * also builds a TestDestination on the same clock that counts modifyLockInterval calls, so
 * advancing timeSupplier is what drives the renewals. Each test adds a message with a 10000 ms
 * lock, moves time forward, and then checks renewal counts, expiry and removal.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.internal.impl.DefaultMessagePreserver;
import com.garletia.mq.restclient.internal.impl.TimeSupplier;
import com.garletia.mq.restclient.utils.TestDestination;
import com.garletia.mq.restclient.utils.TestMessage;
import com.garletia.mq.restclient.utils.TestScheduledExecutorService;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.IOUtils;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MessagePreserverTestCase {

    private TestDestination testDestination;
    private DefaultMessagePreserver preserver;
    private InvokerTestTimeSupplier timeSupplier;

    @Before
    public void setup() {
        int startTime = 0;
        TestScheduledExecutorService executorService = new TestScheduledExecutorService();
        // Passing the executor as the TimeAware listener means every clock advance reaches the
        // executor's scheduled tasks.
        timeSupplier = new InvokerTestTimeSupplier(startTime, executorService);
        testDestination = new TestDestination(timeSupplier);
        preserver = createPreserver(testDestination, timeSupplier, executorService);
    }

    @Test
    public void addedMessagesShouldBePreserved() {
        TestMessage message = createTestMessage("0");
        preserver.add(message, 10000L);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(0));
        // Time moves in 1 ms steps so the renewal fires at its due instant. The count is still 0
        // at 1000 and 7999 ms and is 1 at 8001 ms, so the first renewal falls between 7999 and
        // 8001 ms after add.
        timeSupplier.addMillisecondsRealTime(1000L);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(0));
        timeSupplier.addMillisecondsRealTime(6999L);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(0));
        timeSupplier.addMillisecondsRealTime(2L);
        //now first lock preserve has been executed
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
        Assert.assertThat(testDestination.getModifyLockIntervalCount(id("0")), Is.is(1));
        // At 16501 ms in total a second renewal has run; the overall count and the id-0 count are
        // both 2 because id-0 is the only message.
        timeSupplier.addMillisecondsRealTime(8500);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(2));
        Assert.assertThat(testDestination.getModifyLockIntervalCount(id("0")), Is.is(2));
    }

    @Test
    public void removedMessagesShouldNotBePreservedAnymore() {
        TestMessage message = createTestMessage("0");
        preserver.add(message, 10000L);
        timeSupplier.addMillisecondsRealTime(8001L);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
        // After remove, no further renewal is counted through 16501 and 33501 ms.
        preserver.remove(id("0"));    
        timeSupplier.addMillisecondsRealTime(8500L);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
        timeSupplier.addMillisecondsRealTime(17000);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
    }

    @Test
    public void messageIsExpiredAfterTtl () {
        TestMessage message = createTestMessage("0");
        preserver.add(message, 10000L);
        // A single jump to 8001 ms is enough for the first renewal, and the message is not yet
        // expired; at 21001 ms it reports expired.
        timeSupplier.addMilliseconds(8001);
        Assert.assertThat(preserver.isExpired(message.getMessageId()), Is.is(false));
        timeSupplier.addMilliseconds(13000);
        Assert.assertThat(preserver.isExpired(message.getMessageId()), Is.is(true));
    }

    @Test
    public void expiredMessageShouldNotBeUpdated() {
        TestMessage message = createTestMessage("0");
        preserver.add(message, 10000L);
        timeSupplier.addMilliseconds(8001L);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
        // Once the clock has passed expiry, the count stays at 1 however far time moves on.
        timeSupplier.addMilliseconds(13000);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
        timeSupplier.addMilliseconds(17000);
        Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));
    }

    @Test
    public void expiredMessageShouldBeKeptUntilRemoval() {
        TestMessage message = createTestMessage("0");
        preserver.add(message, 10000L);
        timeSupplier.addMilliseconds(8000);
        Assert.assertThat(preserver.isExpired(message.getMessageId()), Is.is(false));
        timeSupplier.addMilliseconds(13000);
        Assert.assertThat(preserver.isExpired(message.getMessageId()), Is.is(true));
        timeSupplier.addMilliseconds(13000);
        Assert.assertThat(preserver.isExpired(message.getMessageId()), Is.is(true));
        // An expired message stays tracked until remove, which returns true for it; after that
        // isExpired reports false for the id.
        Assert.assertThat(preserver.remove(message.getMessageId()), Is.is(true));
        Assert.assertThat(preserver.isExpired(message.getMessageId()), Is.is(false));
    }

    private static TestMessage createTestMessage(String suffix) {
        return new TestMessage(id(suffix), IOUtils.toInputStream("body-" + suffix, AnypointMQMessage.DEFAULT_BODY_CHARSET));
    }

    private static String id(String suffix) {
        return "id-" + suffix;
    }

    /**
     * The anonymous subclass overrides createExecutorService so the preserver schedules its work
     * on the test executor that the clock drives.
     */
    private DefaultMessagePreserver createPreserver(Destination destination, TimeSupplier timeSupplier, ScheduledExecutorService executorService) {
        return new DefaultMessagePreserver(destination, timeSupplier) {
            @Override
            protected ScheduledExecutorService createExecutorService() {
                return executorService;
            }
        };
    }
}
