/*
 * Helpers for asynchronous tests. probe retries assertions until they pass or time runs out, and
 * createTestMessage builds a message whose id and body derive from one key.
 * setDestinationCallBackOnSubscribe stubs a mocked destination's receive so that subscriptions run
 * a callback on a given executor.
 */
package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Helper methods for tests
 */
public final class TestUtils {

    private TestUtils() {}

    /**
     * Any Throwable, AssertionError included, means "not yet"; the last failure message is kept so
     * the final failure says why.
     */
    public static void probe(long timeout, long tryDelay, Runnable assertions) {
        long startTime = System.currentTimeMillis();
        String lastError = null;
        // The time is checked before each attempt, so a timeout of zero or less runs no assertions
        // and fails with a null last error.
        while (System.currentTimeMillis() - startTime < timeout) {
            try {
                assertions.run();
                return;
            } catch (Throwable e) {
                lastError = e.getMessage();
                try {
                    Thread.sleep(tryDelay);
                } catch (InterruptedException e1) {
                    throw new IllegalStateException("Unexpected interrupt", e1);
                }
            }
        }
        Assert.fail("Timeout - Condition not met: " + lastError);
    }

    public static AnypointMQMessage createTestMessage(String id) {
        // Example: createTestMessage("7") gives id "id-7" with body "body-7".
        return new TestMessage("id-" + id, IOUtils.toInputStream("body-" + id, AnypointMQMessage.DEFAULT_BODY_CHARSET));
    }

    /**
     * The destination must be a Mockito mock; every receive call, whatever its arguments, returns
     * the same observable below.
     */
    public static CountDownLatch setDestinationCallBackOnSubscribe(Destination destination, ScheduledExecutorService callbackExecutor,
            Consumer<CourierObserver<List<AnypointMQMessage>>> callback) {
        final CountDownLatch latch = new CountDownLatch(1);
        Mockito.when((destination.receive(Matchers.anyInt(), Matchers.anyLong(), Matchers.anyLong(), Matchers.anyBoolean(), Matchers.anyBoolean(), Matchers.anyInt()))).thenReturn(new CourierObservable<List<AnypointMQMessage>>() {

            @Override
            public void subscribe(CourierObserver<List<AnypointMQMessage>> observer) {

                // Each subscribe runs the callback on the executor and then counts the latch down,
                // so awaiting the latch waits for the first callback to finish.
                callbackExecutor.submit(() -> {
                    callback.accept(observer);
                    latch.countDown();
                });
            }

            @Override
            public List<AnypointMQMessage> getValue() {
                return null;
            }

			public void fireAndForget() {
			}
        });
        return latch;
    }
}
