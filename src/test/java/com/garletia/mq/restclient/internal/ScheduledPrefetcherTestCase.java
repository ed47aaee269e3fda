/*
 * Runs ScheduledPrefetcher against a spied TestDestination or a mocked Destination, a mocked
 * MQCircuitBreaker and, in some tests, a mocked MessagePreserver. The tests check batch sizing,
 * how many receive calls stay in flight, buffering and expiry, stopping on a missing queue, and
 * what happens to fetched messages as the circuit moves between CLOSED, HALF_OPEN and OPEN. Each
 * test decides what a fetch returns by stubbing receive with a CourierObservable whose subscribe
 * hands the observer to a callback, which may answer at once, later on testCallbackExecutor, or
 * never. Circuit state lives in one volatile field that the stubbed state queries read at call
 * time. Most assertions use Mockito timeout and after windows measured in multiples of
 * POLLING_TIME, so changing timings changes what the tests prove.
 */
package com.garletia.mq.restclient.internal;

import static com.garletia.mq.restclient.client.mq.AbstractCourierRestClient.MAX_RETRIES;
import static com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage.DEFAULT_BODY_CHARSET;
import static com.garletia.mq.restclient.utils.TestUtils.probe;
import static java.util.concurrent.Executors.newScheduledThreadPool;
import static org.apache.commons.io.IOUtils.toInputStream;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.internal.impl.ScheduledPrefetcher;
import com.garletia.mq.restclient.utils.TestDestination;
import com.garletia.mq.restclient.utils.TestMessage;
import com.garletia.mq.restclient.utils.TestTimeSupplier;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ScheduledPrefetcherTestCase {

    /**
     * Base time unit in milliseconds. Constructors get POLLING_TIME * 2 (500 ms) as their fourth
     * argument, and wait windows are multiples of it, e.g. POLLING_TIME * 6 is 1500 ms.
     */
    private static final int POLLING_TIME = 250;
    /**
     * Used as the prefetcher's local buffer size unless a test scales it; BATCH_SIZE * 6 = 30 and
     * BATCH_SIZE * 10 = 50 exceed the batch cap of 10 that the receive verifications expect.
     */
    private static final int BATCH_SIZE = 5;
    /**
     * Starting instant given to the TestTimeSupplier that drives the spied destination.
     */
    private static final long START_TIME = 0l;
    private static final int SCHEDULE_FIXED_FREQUENCY = 500;
    /**
     * These ids match what createTestMessage builds as "id-" plus the suffix, so
     * createTestMessage(ONE) carries ID_ONE.
     */
    private static final String ID_ONE = "id-1";
    private static final String ID_TWO = "id-2";
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String ID_THREE = "id-3";
    private static final String THREE = "3";
    /**
     * 480000 ms, passed as the last constructor argument and reused as the verify timeout for
     * circuit-lock calls; a timeout verify returns as soon as it matches, so the length only
     * matters when a test fails.
     */
    private static final int DEFAULT_CIRCUIT_TTL = 480000;
    @Mock
    private MQCircuitBreaker circuitBreakerMock;
    /**
     * One shared instance, so a test can hand exactly this object to onError and then assert that
     * the subscriber received the same one.
     */
    private final ResourceNotFoundException resourceNotFoundException = new ResourceNotFoundException("Destination not found", mock(RestException.class), mock(Response.class));
    /**
     * Recreated as a spy in each setup, so real send and receive behaviour runs while receive
     * calls can still be verified and counted.
     */
    private TestDestination destination;
    /**
     * Many tests replace this with their own instance; tearDown stops whichever instance the field
     * holds when the test ends.
     */
    private ScheduledPrefetcher prefetcher;
    /**
     * Four threads run delayed or asynchronous observer answers, so results can reach the
     * prefetcher from a thread other than the one that subscribed.
     */
    private ScheduledExecutorService testCallbackExecutor;
    /**
     * What the state queries stubbed in setup report. Callbacks change it on other threads, where
     * stubbing again would race the prefetcher's own calls to the mock.
     */
    private volatile MQCircuitBreaker.CircuitState circuitState;

    @Before
    public void setup() {
        // Created before any stubbing, because callbacks registered later in a test submit to it.
        testCallbackExecutor = newScheduledThreadPool(4);
        // The spy wraps a real TestDestination whose clock starts at START_TIME, so messages sent
        // before start are really returned by receive.
        destination = spy(new TestDestination(new TestTimeSupplier(START_TIME)));
        // thenAnswer reads the field on every call instead of fixing a value now, so later
        // setCircuitState calls, even from callback threads, change what every query reports
        // without restubbing the mock.
        when(circuitBreakerMock.getState()).thenAnswer(i -> circuitState);
        when(circuitBreakerMock.isOpen()).thenAnswer(i -> circuitState == MQCircuitBreaker.CircuitState.OPEN);
        when(circuitBreakerMock.isClosed()).thenAnswer(i -> circuitState == MQCircuitBreaker.CircuitState.CLOSED);
        when(circuitBreakerMock.isHalfOpen()).thenAnswer(i -> circuitState == MQCircuitBreaker.CircuitState.HALF_OPEN);
        // Tests that do not touch the circuit run with it CLOSED, so fetching proceeds normally.
        setCircuitState(MQCircuitBreaker.CircuitState.CLOSED);
        // Default instance with buffer BATCH_SIZE and no preserver (null); tests needing another
        // buffer size, destination or preserver build their own before calling start.
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);
    }

    @After
    public void tearDown() {
        // Stopping the prefetcher before shutting down the executor means no new polls are
        // scheduled while pending delayed answers are interrupted, so one test's callbacks do not
        // reach the next test's mocks.
        prefetcher.stop();
        testCallbackExecutor.shutdownNow();
    }

    @Test
    public void useMaxBatchSizeWhenBufferIsLarger() {
        // A buffer of 30 is larger than one batch, yet the verification expects receive to ask for
        // 10, showing the batch size is capped rather than set to the free buffer space.
        int maxLocalMessages = BATCH_SIZE * 6;
        prefetcher = new ScheduledPrefetcher(destination, maxLocalMessages, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);
        prefetcher.start();
        // timeout(1000) passes as soon as one matching call appears within a second; 20000L is the
        // wait passed to receive, and 120000L echoes the constructor's third argument.
        verify(destination, timeout(1000)).receive(eq(10), eq(20000L), eq(120000L), eq(false), eq(false), eq(MAX_RETRIES));
    }

    @Test
    public void useBufferSizeWhenSmallerThanMaxBatchSize() {
        // With a buffer of 5, below the cap of 10, receive is expected to ask for exactly the
        // buffer size.
        int maxLocalMessages = BATCH_SIZE;
        prefetcher = new ScheduledPrefetcher(destination, maxLocalMessages, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);
        prefetcher.start();
        verify(destination, timeout(1000)).receive(eq(maxLocalMessages), eq(20000L), eq(120000L), eq(false), eq(false), eq(MAX_RETRIES));
    }

    @Test
    public void singleInFlightRequestsOnSmallLocalBuffer() {
        // An empty callback never answers, so every receive started here stays in flight for the
        // rest of the test.
        setDestinationCallBackOnSubscribe((o) -> {
        });
        int maxLocalMessages = BATCH_SIZE;
        prefetcher = new ScheduledPrefetcher(destination, maxLocalMessages, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        // after(2000 ms) with the default times(1) demands exactly one receive over four polling
        // intervals: a buffer that holds just one batch allows only one request in flight.
        verify(destination, after(POLLING_TIME * 8)).receive(eq(maxLocalMessages), eq(20000L), eq(120000L), eq(false), eq(false), eq(MAX_RETRIES));
    }

    @Test
    public void maxInFlightRequestsOnLargeLocalBuffer() {
        setDestinationCallBackOnSubscribe((o) -> {
        });
        // A buffer of 50 could hold five batches of 10, but the test expects exactly three
        // receives in 3000 ms, so in-flight requests are capped at three regardless of buffer
        // size.
        int maxLocalMessages = BATCH_SIZE * 10;
        prefetcher = new ScheduledPrefetcher(destination, maxLocalMessages, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        verify(destination, after(POLLING_TIME * 12).times(3)).receive(eq(10), eq(20000L), eq(120000L), eq(false), eq(false), eq(MAX_RETRIES));
    }

    @Test
    public void pollSkippedWhenInFlightRequestsLimitReached() {
        setDestinationCallBackOnSubscribe((o) -> {
        });

        prefetcher.start();
        // Exactly one receive over 2500 ms while the only request never completes, so every later
        // polling tick must skip its fetch.
        verify(destination, after(POLLING_TIME * 10))
            .receive(eq(BATCH_SIZE), eq(20000L), eq(120000L), eq(false), eq(false), eq(MAX_RETRIES));
        // Skipped ticks also keep lock acquisition to three calls or fewer in that window.
        verify(circuitBreakerMock, atMost(3)).acquireCircuitLock();
    }

    @Test
    public void inFlightRequestsReleasedOnSuccess() {
        // Each fetch answers synchronously with one message, freeing its in-flight slot; at least
        // four receives within 2500 ms show that later polls could issue new requests.
        setDestinationCallBackOnSubscribe((o) -> o.onSuccess(ImmutableList.of(createTestMessage(ONE))));

        prefetcher.start();
        verify(destination, timeout(POLLING_TIME * 10).atLeast(4))
                .receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
    }

    @Test
    public void inFlightRequestsReleasedOnError() {
        // Same as the success case, but the slot must also be freed when the fetch reports an
        // error.
        setDestinationCallBackOnSubscribe((o) -> o.onError(new RuntimeException()));

        prefetcher.start();
        verify(destination, timeout(POLLING_TIME * 10).atLeast(4))
            .receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
    }

    @Test
    public void prefetcherStoppedWhileRequestInFlightDoesNotRetry() {
        setDestinationCallBackOnSubscribe((o) -> {
            // Stopping inside subscribe, before the error is reported, makes the failure arrive
            // after the prefetcher is stopped.
            prefetcher.stop();
            o.onError(new RuntimeException());
        });

        prefetcher.start();
        // Exactly one receive over 1500 ms: a failure arriving after stop must not trigger another
        // fetch.
        verify(destination, after((POLLING_TIME * 6))).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
        // Default times(1): the lock is released exactly once even though the prefetcher was
        // stopped mid-request.
        verify(circuitBreakerMock).releaseCircuitLock();
    }

    @Test
    public void prefetcherStoppedOnResourceNotFound() {
        // Wrapping in a spy lets stop() be verified; the spy is what gets started and what
        // tearDown stops.
        prefetcher = spy(prefetcher);
        // The error is reported synchronously inside subscribe, so the first fetch alone must lead
        // to stop.
        setDestinationCallBackOnSubscribe((o) -> o.onError(new ResourceNotFoundException("Destination not found", null, null)));

        prefetcher.start();
        verify(prefetcher, timeout((POLLING_TIME * 6))).stop();
    }

    /**
     * The missing queue is reported while get() waits on the empty buffer for the first fetch; the
     * subscriber gets the error once it leaves its 20 s wait.
     */
    @Test(timeout = 30000)
    public void subscriberWaitingOnTheFirstFetchGetsResourceNotFound() {
        // Reporting the error 250 ms later on the executor leaves time for get() below to start
        // waiting on the still-empty buffer.
        setDestinationCallBackOnSubscribe((o) -> testCallbackExecutor.schedule(() -> o.onError(resourceNotFoundException), POLLING_TIME, TimeUnit.MILLISECONDS));
        prefetcher.start();
        // Confirms the first fetch has been issued before the subscriber starts waiting.
        verify(destination, timeout(POLLING_TIME)).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
        try {
            // toBlocking().first() rethrows the error delivered to the subscriber;
            // ResourceNotFoundException is caught without a throws clause, so it is unchecked and
            // arrives as-is.
            prefetcher.get().toBlocking().first();
            Assert.fail("Expected ResourceNotFoundException");
        } catch (ResourceNotFoundException e) {
            assertThat(e, is(resourceNotFoundException));
        }
    }

    @Test
    public void retrieveMessagesOnStart() {
        // The message is queued before start, and the zero check confirms nothing fetched it yet.
        destination.send(createTestMessage(ONE), false, MAX_RETRIES);
        assertThat(destination.getReceiveCount(), is(0));

        prefetcher.start();

        probe(600L, 200L, () -> {
            // Exactly one receive shortly after start, with no consumer subscribed.
            assertThat(destination.getReceiveCount(), is(1));
        });
    }

    @Test
    public void retrieveMessagePeriodicallyOnEmptyQueue() throws Exception {

        // A plain mock, so every receive returns the stubbed observable below and nothing else of
        // the destination runs.
        Destination destinationMock = mock(Destination.class);
        // Stubbed so the prefetcher gets NOT_CONFIGURED instead of the mock's default null.
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.NOT_CONFIGURED);
        when(destinationMock.receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt()))
            .thenAnswer(invocation -> new CourierObservable<List<AnypointMQMessage>>() {
                @Override
                public void subscribe(CourierObserver<List<AnypointMQMessage>> observer) {
                    // The empty result is delivered on the executor thread, not inside subscribe.
                    testCallbackExecutor.submit(() -> {
                        observer.onSuccess(Collections.emptyList());
                    });
                }

                @Override
                public List<AnypointMQMessage> getValue() {
                    return null;
                }

                public void fireAndForget() {}
            });

        prefetcher = new ScheduledPrefetcher(destinationMock, BATCH_SIZE, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);
        prefetcher.start();

        // The four checks run in sequence: one call within 500 ms, still exactly one 250 ms later,
        // a second within 500 ms, still exactly two 250 ms later. An empty answer therefore does
        // not cause an immediate re-fetch; polling keeps its interval.
        verify(destinationMock, timeout((POLLING_TIME * 2)))
            .receive(BATCH_SIZE, 20000L, 120000L, false, false, MAX_RETRIES);
        verify(destinationMock, after((POLLING_TIME)))
            .receive(BATCH_SIZE, 20000L, 120000L, false, false, MAX_RETRIES);
        verify(destinationMock, timeout((POLLING_TIME * 2)).times(2))
            .receive(BATCH_SIZE, 20000L, 120000L, false, false, MAX_RETRIES);
        verify(destinationMock, after((POLLING_TIME)).times(2))
            .receive(BATCH_SIZE, 20000L, 120000L, false, false, MAX_RETRIES);
    }

    @Test
    public void prefetcherActsLikeAQueue() {
        // Sending three messages
        destination.send(createTestMessage(ONE), false, MAX_RETRIES);
        destination.send(createTestMessage(TWO), false, MAX_RETRIES);
        destination.send(createTestMessage(THREE), false, MAX_RETRIES);

        // Preserver whose isExpired reports false and remove reports false for every id.
        MessagePreserver preserverMock = getMessagePreserverMock();
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        // One add per fetched message, three in all, shows each message is recorded before any
        // consumer asks for it.
        verify(preserverMock, timeout(POLLING_TIME * 20).times(3)).add(any(AnypointMQMessage.class), anyLong());
        // 1st message from the first batch arrives
        assertThat(prefetcher.get().toBlocking().first().getMessageId(), is(ID_ONE));
        // 2nd message from the first batch arrives
        assertThat(prefetcher.get().toBlocking().first().getMessageId(), is(ID_TWO));
        // 3rd message from the first batch arrives
        assertThat(prefetcher.get().toBlocking().first().getMessageId(), is(ID_THREE));
        // Theres only one polling cycle
        assertThat(destination.getReceiveCount(), is(1));
    }

    @Test
    public void checkMessageExpiredOnCall() {
        AnypointMQMessage message = createTestMessage(ONE);
        // The same message object is later matched with eq in the add verification.
        destination.send(message, false, MAX_RETRIES);

        MessagePreserver preserverMock = getMessagePreserverMock();
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        verify(preserverMock, timeout(POLLING_TIME * 2)).add(eq(message), anyLong());
        // Handing out a message consults the preserver's expiry check for that id, verified on the
        // next line.
        assertThat(prefetcher.get().toBlocking().first().getMessageId(), is(ID_ONE));
        verify(preserverMock).isExpired(ID_ONE);
    }

    @Test
    public void skipExpiredMessage() {
        MessagePreserver preserverMock = getMessagePreserverMock();
        // ID_ONE is reported expired, so get() must pass over it and return ID_TWO; both messages
        // are still added when fetched, hence times(2).
        when(preserverMock.isExpired(eq(ID_ONE))).thenReturn(true);
        when(preserverMock.isExpired(eq(ID_TWO))).thenReturn(false);

        AnypointMQMessage firstMessage = createTestMessage(ONE);
        AnypointMQMessage secondMessage = createTestMessage(TWO);

        destination.send(firstMessage, false, MAX_RETRIES);
        destination.send(secondMessage, false, MAX_RETRIES);

        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        verify(preserverMock, timeout(POLLING_TIME * 20).times(2)).add(any(AnypointMQMessage.class), anyLong());
        assertThat(prefetcher.get().toBlocking().first().getMessageId(), is(ID_TWO));
        // Both ids are checked exactly once: the expired one when it is skipped, the other when it
        // is delivered.
        verify(preserverMock).isExpired(ID_ONE);
        verify(preserverMock).isExpired(ID_TWO);
    }

    @Test
    public void removeMessageOnCall() {
        AnypointMQMessage message = createTestMessage(ONE);
        MessagePreserver preserverMock = getMessagePreserverMock();

        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);
        // Sent after construction but before start, so the first fetch still picks it up.
        destination.send(message, false, MAX_RETRIES);

        prefetcher.start();
        verify(preserverMock, timeout(POLLING_TIME * 2)).add(eq(message), anyLong());
        assertThat(prefetcher.get().toBlocking().first().getMessageId(), is(ID_ONE));
        // Delivering the message removes its id from the preserver.
        verify(preserverMock).remove(ID_ONE);
    }

    @Test
    public void addMessageToPreserverWhenNoConsumers() {
        AnypointMQMessage message = createTestMessage(ONE);
        MessagePreserver preserverMock = getMessagePreserverMock();

        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);
        destination.send(message, false, MAX_RETRIES);

        prefetcher.start();
        // No consumer ever subscribes here, so the add alone is expected.
        verify(preserverMock, timeout(POLLING_TIME * 2)).add(eq(message), anyLong());
    }

    @Test
    public void retrieveSkippedWhenCircuitIsOpen() throws InterruptedException {
        // With the circuit OPEN from the start, every tick should see it open and skip fetching.
        setCircuitState(MQCircuitBreaker.CircuitState.OPEN);

        prefetcher.start();
        // No receive at all over 1500 ms, and none of the three lock calls.
        verify(destination, after(POLLING_TIME * 6).never()).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
        verify(circuitBreakerMock, never()).acquireCircuitLock();
        verify(circuitBreakerMock, never()).awaitCircuitLock(anyInt());
        verify(circuitBreakerMock, never()).releaseCircuitLock();
        // The open check is allowed at most four times in that window.
        verify(circuitBreakerMock, atMost(4)).isOpen();
    }

    @Test
    public void retrieveSkippedWhenTestAlreadyInFlight() throws InterruptedException {
        // HALF_OPEN plus a fetch that never answers.
        setCircuitState(MQCircuitBreaker.CircuitState.HALF_OPEN);
        setDestinationCallBackOnSubscribe((o) -> {});

        prefetcher.start();
        // Exactly one receive over 1500 ms while getState is read at least three times, so later
        // ticks check the state and still do not fetch again.
        verify(destination, after(POLLING_TIME * 6)).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
        verify(circuitBreakerMock, atLeast(3)).getState();

    }

    @Test
    public void releaseLockRetrieveOnError() throws InterruptedException {
        setCircuitState(MQCircuitBreaker.CircuitState.HALF_OPEN);
        AtomicBoolean lock = new AtomicBoolean(false);
        // The two stubs share one flag: acquire succeeds only when free, release only when held.
        Mockito.when(circuitBreakerMock.acquireCircuitLock()).then(i -> lock.compareAndSet(false, true));
        Mockito.when(circuitBreakerMock.releaseCircuitLock()).then(i -> lock.compareAndSet(true, false));

        setDestinationCallBackOnSubscribe((o) -> {
            // Each fetch fails on the executor thread, after subscribe has returned.
            testCallbackExecutor.submit(() -> {
                o.onError(new RuntimeException("Mock Error"));
            });
        });

        prefetcher.start();
        // At least three failed fetches over 1500 ms, each followed by a lock release; with no
        // message to hand out, neither acquire nor await is expected.
        verify(destination, after(POLLING_TIME * 6).atLeast(3)).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
        verify(circuitBreakerMock, atLeast(3)).releaseCircuitLock();
        verify(circuitBreakerMock, never()).acquireCircuitLock();
        verify(circuitBreakerMock, never()).awaitCircuitLock(anyInt());
    }

    @Test
    public void releaseLockOnEmptyResponse() throws InterruptedException {
        setCircuitState(MQCircuitBreaker.CircuitState.HALF_OPEN);
        AtomicBoolean lock = new AtomicBoolean(false);
        Mockito.when(circuitBreakerMock.acquireCircuitLock()).then(i -> lock.compareAndSet(false, true));
        Mockito.when(circuitBreakerMock.releaseCircuitLock()).then(i -> lock.compareAndSet(true, false));

        setDestinationCallBackOnSubscribe((o) -> {
            testCallbackExecutor.submit(() -> {
                // The same as the error case, but every fetch succeeds with an empty list.
                o.onSuccess(ImmutableList.of());
            });
        });

        prefetcher.start();
        verify(destination, after(POLLING_TIME * 6).atLeast(3)).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
        verify(circuitBreakerMock, atLeast(3)).releaseCircuitLock();
        verify(circuitBreakerMock, never()).acquireCircuitLock();
        verify(circuitBreakerMock, never()).awaitCircuitLock(anyInt());
    }

    @Test
    public void messagesAreNackedIfCircuitIsOpen() throws InterruptedException {
        // The first fetch flips the circuit to OPEN and then delivers three messages on the
        // executor; the latch opens once they are delivered.
        CountDownLatch latch = simulateCircuitOpenDuringReceive();

        MessagePreserver preserverMock = getMessagePreserverMock();
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();

        // Waits until the three messages have reached the prefetcher before any consumer asks.
        latch.await();

        // The consumer arrives 500 ms later, when the circuit is already OPEN.
        testCallbackExecutor.schedule(() -> {
            prefetcher.get().toBlocking().first();
        }, POLLING_TIME * 2, TimeUnit.MILLISECONDS);

        // All three ids are removed from the preserver and the batch is nacked as a list rather
        // than handed out.
        verify(preserverMock, timeout(POLLING_TIME * 4).times(3)).remove(anyString());
        verify(destination, timeout(POLLING_TIME * 4)).nack(any(List.class), anyBoolean());

    }

    @Test
    public void singleMessageDispatchedWhenWaitingForSuccessResultOnHalfOpen() throws InterruptedException {
        // Stubbed before the prefetcher starts, while no other thread calls the mock.
        when(circuitBreakerMock.acquireCircuitLock()).thenReturn(true);
        // Closing the circuit while awaiting the lock plays the part of a probe that succeeded.
        doAnswer(i -> {
            setCircuitState(MQCircuitBreaker.CircuitState.CLOSED);
            return null;
        }).when(circuitBreakerMock).awaitCircuitLock(anyInt());
        // The first fetch sets HALF_OPEN and returns three messages on the executor.
        simulateHalfOpenDuringRequest();

        MessagePreserver preserverMock = getMessagePreserverMock();
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        testCallbackExecutor.schedule(() -> {
            prefetcher.get().toBlocking().first();
        }, POLLING_TIME * 2, TimeUnit.MILLISECONDS);

        // The large timeout only bounds a failing run; the check passes on the first acquire call.
        verify(circuitBreakerMock, timeout(POLLING_TIME * 4000).atLeast(1)).acquireCircuitLock();
        verify(preserverMock, timeout(POLLING_TIME * 4)).remove(anyString());
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).awaitCircuitLock(anyInt());
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL).atLeast(1)).isClosed();
        assertThat(circuitBreakerMock.isClosed(), is(true));
        // Once the probe closes the circuit, no message is nacked, neither by lock nor as a list.
        verify(destination, after(POLLING_TIME * 4).never()).nack(any(Lock.class), anyBoolean());
        verify(destination, never()).nack(any(List.class), anyBoolean());
    }

    @Test
    public void whenAwaitLockFailsWithInterruptedExceptionContinue() throws InterruptedException {
        when(circuitBreakerMock.acquireCircuitLock()).thenReturn(true);
        // Answer.answer may throw any Throwable, so the stub can throw the checked
        // InterruptedException from a void method.
        doAnswer(i -> {
            throw new InterruptedException();
        }).when(circuitBreakerMock).awaitCircuitLock(anyInt());
        CountDownLatch latch = simulateHalfOpenDuringRequest();

        prefetcher.start();

        testCallbackExecutor.schedule(() -> {
            prefetcher.get().toBlocking().first();
        }, POLLING_TIME * 2, TimeUnit.MILLISECONDS);

        // Unbounded wait, ended only when the first fetch has delivered its three messages.
        latch.await();

        verify(circuitBreakerMock, timeout(POLLING_TIME * 4000).atLeast(1)).acquireCircuitLock();
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).awaitCircuitLock(anyInt());
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).isClosed();
        // The interrupt leaves the state as the fetch set it, HALF_OPEN, and the next line expects
        // no nack by lock.
        assertThat(circuitBreakerMock.isHalfOpen(), is(true));
        verify(destination, after(POLLING_TIME * 4).never()).nack(any(Lock.class), anyBoolean());
    }

    @Test
    public void whenTimePassedOnCircuitItShouldStillBeHalfOpen() throws InterruptedException {
        // awaitCircuitLock is not stubbed, so the mock does nothing and the state stays HALF_OPEN.
        when(circuitBreakerMock.acquireCircuitLock()).thenReturn(true);
        CountDownLatch latch = simulateHalfOpenDuringRequest();

        prefetcher.start();

        testCallbackExecutor.schedule(() -> {
            prefetcher.get().toBlocking().first();
        }, POLLING_TIME * 2, TimeUnit.MILLISECONDS);

        // Waits at most 480000 + 10000 ms for the fetch to deliver.
        latch.await(DEFAULT_CIRCUIT_TTL + POLLING_TIME * 40, TimeUnit.MILLISECONDS);
        verify(circuitBreakerMock, timeout(POLLING_TIME * 4000).atLeast(1)).acquireCircuitLock();
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).awaitCircuitLock(anyInt());
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).isClosed();
        assertThat(circuitBreakerMock.isHalfOpen(), is(true));
        verify(destination, after(POLLING_TIME * 4).never()).nack(any(Lock.class), anyBoolean());
    }

    @Test
    public void testMessageDispatchedWaitingForErrorResultOnHalfOpen() throws InterruptedException {
        when(circuitBreakerMock.acquireCircuitLock()).thenReturn(true);
        // Opening the circuit while awaiting the lock plays the part of a probe that failed.
        doAnswer(i -> {
            setCircuitState(MQCircuitBreaker.CircuitState.OPEN);
            return null;
        }).when(circuitBreakerMock).awaitCircuitLock(anyInt());
        CountDownLatch latch = simulateHalfOpenDuringRequest();

        MessagePreserver preserverMock = getMessagePreserverMock();
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();
        testCallbackExecutor.schedule(() -> {
            prefetcher.get().toBlocking().first();
        }, POLLING_TIME * 2, TimeUnit.MILLISECONDS);

        latch.await();
        // At least three removals and a list nack: once the probe fails, the remaining fetched
        // messages are released rather than delivered.
        verify(preserverMock, timeout(POLLING_TIME * 4).atLeast(3)).remove(anyString());
        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).awaitCircuitLock(anyInt());
        verify(destination, after(POLLING_TIME * 4)).nack(any(List.class), anyBoolean());
    }

    @Test
    public void skipNackWhenSingleMessageUsedForCircuitTestingFails() throws InterruptedException {
        when(circuitBreakerMock.acquireCircuitLock()).thenReturn(true);
        doAnswer(i -> {
            setCircuitState(MQCircuitBreaker.CircuitState.OPEN);
            return null;
        }).when(circuitBreakerMock).awaitCircuitLock(anyInt());

        // Makes only the first fetch return a message; later fetches return empty lists.
        AtomicBoolean messageDispatched = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        setDestinationCallBackOnSubscribe((o) -> {
            setCircuitState(MQCircuitBreaker.CircuitState.HALF_OPEN);
            testCallbackExecutor.submit(() -> {
                if (messageDispatched.compareAndSet(false, true)) {
                    // A single message, so it is the probe itself.
                    o.onSuccess(createTestMessages(1));
                } else {
                    o.onSuccess(ImmutableList.of());
                }
                latch.countDown();
            });
        });

        prefetcher.start();
        testCallbackExecutor.schedule(() -> {
            prefetcher.get().toBlocking().first();
        }, POLLING_TIME * 2, TimeUnit.MILLISECONDS);

        latch.await();

        verify(circuitBreakerMock, timeout(DEFAULT_CIRCUIT_TTL)).awaitCircuitLock(anyInt());
        // When the failing probe was the only message, there is nothing left to nack as a list.
        verify(destination, never()).nack(any(List.class), anyBoolean());
    }

    /**
     * Only the first fetch answers: HALF_OPEN, three messages. Later ones never complete, so each
     * extra receive seen shows an in-flight count that a probe drove too low.
     */
    @Test
    public void probeThatClosesTheCircuitEndsOnlyTheFetchItCameFrom() throws InterruptedException {
        when(circuitBreakerMock.acquireCircuitLock()).thenReturn(true);
        doAnswer(i -> {
            setCircuitState(MQCircuitBreaker.CircuitState.CLOSED);
            return null;
        }).when(circuitBreakerMock).awaitCircuitLock(anyInt());
        AtomicBoolean answered = new AtomicBoolean(false);
        // Only the first subscribe answers, synchronously: HALF_OPEN with three messages. Later
        // fetches stay in flight forever.
        setDestinationCallBackOnSubscribe((o) -> {
            if (answered.compareAndSet(false, true)) {
                setCircuitState(MQCircuitBreaker.CircuitState.HALF_OPEN);
                o.onSuccess(createTestMessages(3));
            }
        });

        // A subscriber already waiting gets the probe straight from the fetch result.
        prefetcher.get().subscribe();
        // The subscriber registered above is already waiting, so the probe goes straight from the
        // fetch result to it.
        prefetcher.start();
        // Exactly two receives over 1000 ms: the first completed fetch plus one still pending, so
        // closing the circuit did not free any extra slot.
        verify(destination, after(POLLING_TIME * 4).times(2)).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());

        // A probe taken from the buffer ends no fetch at all.
        setCircuitState(MQCircuitBreaker.CircuitState.HALF_OPEN);
        prefetcher.get().subscribe();
        // Still exactly two receives after a buffered message serves as the probe.
        verify(destination, after(POLLING_TIME * 4).times(2)).receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());
    }

    @Test
    public void startSchedulerOnMissingQueue() {
        Destination destinationMock = mock(Destination.class);
        when(destinationMock.getName()).thenReturn("myQueue");
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.NOT_CONFIGURED);
        when(destinationMock.receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt()))
            .thenAnswer(invocation -> new CourierObservable<List<AnypointMQMessage>>() {
                @Override
                public void subscribe(CourierObserver<List<AnypointMQMessage>> observer) {
                    testCallbackExecutor.submit(() -> {
                        // Every fetch fails with the shared not-found error on the executor
                        // thread.
                        observer.onError(resourceNotFoundException);
                    });
                }

                @Override
                public List<AnypointMQMessage> getValue() {
                    return null;
                }

                public void fireAndForget() {}
            });

        // Spied so stop() can be verified, and kept in the field so tearDown stops it.
        prefetcher = spy(new ScheduledPrefetcher(destinationMock, BATCH_SIZE, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL));
        prefetcher.start();

        verify(destinationMock, timeout(POLLING_TIME * 2))
            .receive(BATCH_SIZE, 20000L, 120000L, false, false, MAX_RETRIES);

        // A missing queue on the very first fetch stops the prefetcher within 500 ms.
        verify(prefetcher, timeout(POLLING_TIME * 2)).stop();
    }

    @Test
    public void queueDeletedAfterStart() {
        Destination destinationMock = mock(Destination.class);
        AtomicBoolean messageDispatched = new AtomicBoolean(false);
        when(destinationMock.getName()).thenReturn("myQueue");
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.NOT_CONFIGURED);
        when(destinationMock.receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt()))
            .thenAnswer(invocation -> new CourierObservable<List<AnypointMQMessage>>() {
                @Override
                public void subscribe(CourierObserver<List<AnypointMQMessage>> o) {
                    testCallbackExecutor.submit(() -> {
                        if (messageDispatched.compareAndSet(false, true)) {
                            // The first fetch delivers 10 messages; every later one reports the
                            // queue as missing.
                            o.onSuccess(createTestMessages(10));
                        } else {
                            o.onError(resourceNotFoundException);
                        }
                    });
                }

                @Override
                public List<AnypointMQMessage> getValue() {
                    return null;
                }

                public void fireAndForget() {}
            });

        // A buffer of 30 leaves room for a second fetch while the first 10 messages sit unread.
        prefetcher = spy(new ScheduledPrefetcher(destinationMock, BATCH_SIZE * 6, 120000L, POLLING_TIME * 2, null, circuitBreakerMock, DEFAULT_CIRCUIT_TTL));
        prefetcher.start();

        // Exactly two receives in 10 s: one that succeeded and one that hit the missing queue,
        // after which no more are issued.
        verify(destinationMock, after(POLLING_TIME * 40).times(2))
            .receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt());

        verify(prefetcher, timeout(POLLING_TIME * 2)).stop();
    }

    @Test
    public void verifyMessagePreserverIsStoppedWhenPrefetcherIsStopped() {

        MessagePreserver preserverMock = getMessagePreserverMock();
        prefetcher = new ScheduledPrefetcher(destination, BATCH_SIZE, 120000L, POLLING_TIME * 2, preserverMock, circuitBreakerMock, DEFAULT_CIRCUIT_TTL);

        prefetcher.start();

        prefetcher.stop();

        // Stopping the prefetcher stops its preserver exactly once.
        verify(preserverMock, times(1)).stop();
    }

    /**
     * Ids count from zero: createTestMessages(3) yields id-0, id-1 and id-2, none equal to
     * ID_THREE.
     */
    private List<AnypointMQMessage> createTestMessages(int numberOfMessages) {
        ImmutableList.Builder<AnypointMQMessage> list = ImmutableList.builder();
        for (int i = 0; i < numberOfMessages; i++) {
            list.add(createTestMessage(String.valueOf(i)));
        }
        return list.build();
    }

    private AnypointMQMessage createTestMessage(String id) {
        // The body text is "body-" plus the same suffix, encoded with DEFAULT_BODY_CHARSET.
        return new TestMessage("id-" + id, toInputStream("body-" + id, DEFAULT_BODY_CHARSET));
    }

    /**
     * All four state queries follow this one value, so they never disagree, and it is safe to call
     * from any thread. The lock stubs stay as the test made them before starting the prefetcher.
     */
    private void setCircuitState(MQCircuitBreaker.CircuitState state) {
        circuitState = state;
    }

    private void setDestinationCallBackOnSubscribe(Consumer<CourierObserver<List<AnypointMQMessage>>> callback) {
        // getValue and fireAndForget do nothing; only subscribe carries test behaviour.
        CourierObservable<List<AnypointMQMessage>> courierObservable = new CourierObservable<List<AnypointMQMessage>>() {
            @Override
            public void subscribe(CourierObserver<List<AnypointMQMessage>> observer) {
                callback.accept(observer);
            }

            @Override
            public List<AnypointMQMessage> getValue() {
                return null;
            }

            public void fireAndForget() {}
        };

        // Every receive returns this one observable, so each subscribe runs the callback again
        // with its own observer.
        when(destination.receive(anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt()))
            .thenReturn(courierObservable);
    }

    private CountDownLatch simulateCircuitStateChangeDuringReceiveTime(MQCircuitBreaker.CircuitState newState) {
        CountDownLatch latch = new CountDownLatch(1);
        setDestinationCallBackOnSubscribe((o) -> {
            // The state changes on the fetching thread before any answer, so the prefetcher sees
            // the new state when the messages arrive.
            setCircuitState(newState);
            testCallbackExecutor.submit(() -> {
                o.onSuccess(createTestMessages(3));
                // Counted down after onSuccess returns, so a waiting test resumes only once the
                // prefetcher has handled the three messages.
                latch.countDown();
            });
        });
        return latch;
    }

    private CountDownLatch simulateCircuitOpenDuringReceive() {
        return simulateCircuitStateChangeDuringReceiveTime(MQCircuitBreaker.CircuitState.OPEN);
    }

    private CountDownLatch simulateHalfOpenDuringRequest() {
        return simulateCircuitStateChangeDuringReceiveTime(MQCircuitBreaker.CircuitState.HALF_OPEN);
    }

    private MessagePreserver getMessagePreserverMock() {
        MessagePreserver preserverMock = mock(MessagePreserver.class);
        // Defaults: nothing expired and remove reports false; tests override isExpired per id when
        // they need it.
        when(preserverMock.isExpired(anyString())).thenReturn(false);
        when(preserverMock.remove(anyString())).thenReturn(false);
        return preserverMock;
    }
}
