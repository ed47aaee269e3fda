/*
 * Checks that a PrefetchedDestination backed by a ScheduledPrefetcher hands out one prefetched
 * batch across several receive calls. The setup stubs the circuit breaker as closed and the
 * preserver as reporting nothing expired. It then builds the prefetcher over the mocked
 * destination and wraps both in the PrefetchedDestination. The test makes the mocked destination
 * deliver three messages on its first subscription only, starts the prefetcher and waits for the
 * latch. Three receives must then yield all three ids. Teardown stops the prefetcher before
 * shutting down the test executor.
 */
package com.garletia.mq.restclient.impl;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.Assert.assertThat;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.internal.MessagePreserver;
import com.garletia.mq.restclient.internal.ScheduledPrefetcher;
import com.garletia.mq.restclient.utils.TestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class PrefetchedDestinationTestCase {

  @Mock
  private MQCircuitBreaker circuitBreaker;
  @Mock
  private MessagePreserver messagePreserver;
  @Mock
  private Destination destinationMock;

  private PrefetchedDestination prefetchedDestination;
  private ScheduledPrefetcher prefetcher;
  private ScheduledExecutorService testExecutor;

  @Before
  public void setup() {
    // The batch size matches the three messages the test delivers, so one fetch fills the whole
    // batch.
    int batchSize = 3;
    long retrieveFrequency = 5000;
    long lockTimeToLive = 120000;
    testExecutor = Executors.newSingleThreadScheduledExecutor();

    // No message id is ever reported as expired, and remove always reports false, so the preserver
    // does not drop any prefetched message.
    when(messagePreserver.isExpired(anyString())).thenReturn(false);
    when(messagePreserver.remove(anyString())).thenReturn(false);

    // Every state query agrees that the breaker is closed, so the prefetcher sees a consistent
    // closed circuit, and both lock calls report false.
    when(circuitBreaker.getState()).thenReturn(MQCircuitBreaker.CircuitState.CLOSED);
    when(circuitBreaker.isClosed()).thenReturn(true);
    when(circuitBreaker.isOpen()).thenReturn(false);
    when(circuitBreaker.isHalfOpen()).thenReturn(false);
    when(circuitBreaker.acquireCircuitLock()).thenReturn(false);
    when(circuitBreaker.releaseCircuitLock()).thenReturn(false);

    // The last argument evaluates to 480000; the other values are passed in the constructor's
    // parameter order.
    prefetcher = new ScheduledPrefetcher(destinationMock, batchSize, lockTimeToLive, retrieveFrequency, messagePreserver,
                                         circuitBreaker, 8 * 60 * 1000);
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
    CountDownLatch latch = TestUtils.setDestinationCallBackOnSubscribe(destinationMock, testExecutor, o -> {
      // compareAndSet lets only the first subscription emit the batch; any later subscription gets
      // no result, so the three ids can only come from that one fetch.
      if (dispatched.compareAndSet(false, true)) {
        o.onSuccess(ImmutableList.of(TestUtils.createTestMessage("0"),
                                     TestUtils.createTestMessage("1"),
                                     TestUtils.createTestMessage("2")));
      }
    });

    prefetcher.start();
    // Blocks until the latch returned by the helper reaches zero, so receive is not called before
    // the mocked destination has been subscribed to.
    latch.await();
    List<String> ids = new ArrayList<>(3);
    // Each receive reads only the first message of its result, so three calls are needed to see
    // the three ids.
    ids.add(prefetchedDestination.receive().getValue().get(0).getMessageId());
    ids.add(prefetchedDestination.receive().getValue().get(0).getMessageId());
    ids.add(prefetchedDestination.receive().getValue().get(0).getMessageId());
    // containsInAnyOrder accepts the ids in any order but requires each of the three exactly once.
    assertThat(ids, containsInAnyOrder("id-0", "id-1", "id-2"));
  }
}
