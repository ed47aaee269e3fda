/*
 * Keeps a local buffer of messages filled by one scheduled retriever thread, which polls the
 * destination at a fixed period and also re-runs after each dispatched batch, while get() hands
 * buffered messages to subscribers or parks them in a waiting queue. Each fetch is gated by the
 * circuit breaker state, the buffer limit and a cap on in-flight receive calls. In HALF_OPEN a
 * single message is fetched and sent to one subscriber as a test, and the rest is dispatched or
 * nacked depending on whether the circuit then closed. The preserver tracks buffered messages
 * until they are dispatched, discarded or nacked. start() begins fetching, and stop() or a
 * ResourceNotFoundException drains the buffer and shuts the thread down.
 */
package com.garletia.mq.restclient.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.utils.ClientUtils;
import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.utils.ExecutorUtils;
import com.garletia.mq.restclient.utils.MessageUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * Prefetcher implementation based on a scheduled thread and a local buffer to prefetch
 * messages from an MQ destination.
 */
public class ScheduledPrefetcher implements Prefetcher
{

    /**
     * Upper bound for the in-flight receive cap computed by getMaxConcurrentRequests.
     */
    public static final int MAX_CONCURRENT_REQUESTS = 3;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledPrefetcher.class);

    /**
     * Subscribers from get() that found no message. dispatchAll serves them in FIFO order while
     * the circuit is closed, HALF_OPEN handling takes one as the test target, and
     * raiseErrorOnSubscribers fails them all.
     */
    private final BlockingQueue<Subscriber<? super AnypointMQMessage>> waitingSubscribers = new LinkedBlockingQueue<>();

    private final ScheduledExecutorService retriever;
    private final Destination destination;
    private final int batchSize;
    private final long lockTimeToLive;
    private final int bufferLimit;
    private final MQCircuitBreaker circuitBreaker;
    /**
     * Incremented before each receive call and decremented in both callbacks; get() keeps waiting
     * for buffered messages while it is above zero, and stop() resets it.
     */
    private final AtomicInteger inFlightRequests = new AtomicInteger(0);
    private final int maxConcurrentRequests;
    private final int circuitTtl;

    private AtomicBoolean running;
    private long retrievePeriod;

    private MessagePreserver preserver;

    private BufferedQueue bufferedQueue;

    /**
     * Once set, every later get() subscription fails immediately with it instead of reading the
     * buffer.
     */
    private RestException invalidPrefetcherException;

    public ScheduledPrefetcher(Destination destination,
                               int maxLocalMessages,
                               long lockTimeToLive,
                               long retrievePeriod,
                               MessagePreserver preserver,
                               MQCircuitBreaker circuitBreaker,
                               int circuitTtl)
    {
        Preconditions.checkArgument(circuitBreaker != null, "A valid MQ CircuitBreaker implementation should be " +
                "provided but 'null' was found");
        this.circuitBreaker = circuitBreaker;

        this.destination = destination;
        this.bufferLimit = maxLocalMessages;
        // Example: maxLocalMessages 5 gives batches of 5; larger limits are capped at the
        // destination's maximum batch size.
        this.batchSize = Math.min(maxLocalMessages, Destination.MAX_BATCH_SIZE);
        // Example: 8 local messages gives 1 concurrent request, 25 gives 2, 50 or more gives 3.
        this.maxConcurrentRequests = getMaxConcurrentRequests(maxLocalMessages);
        this.retrievePeriod = retrievePeriod;
        // A non-positive TTL falls back to the destination default, so every receive and preserver
        // entry gets a positive lock time.
        this.lockTimeToLive = lockTimeToLive > 0 ? lockTimeToLive : Destination.DEFAULT_LOCK_TTL;
        this.bufferedQueue = new SimpleBufferedQueue();
        // A single thread, so scheduled ticks and submitRetrieve calls to retrieveMessages never
        // overlap each other.
        this.retriever = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat("scheduled-prefetcher-retriever-%d").build());
        this.preserver = preserver == null ? new NoOpMessagePreserver() : preserver;
        this.running = new AtomicBoolean(false);
        this.circuitTtl = circuitTtl;
    }

    public void start()
    {
        // compareAndSet makes repeated start() calls no-ops; the first fetch runs with no initial
        // delay.
        if (running.compareAndSet(false, true))
        {
            retriever.scheduleAtFixedRate(() -> retrieveMessages(), 0, retrievePeriod, TimeUnit.MILLISECONDS);
        }
    }

    public void stop()
    {
        // Only the call that flips running to false does the shutdown. Buffered messages are
        // removed from the preserver before it is stopped, and the executor is stopped last.
        if (running.compareAndSet(true, false))
        {
            AnypointMQMessage message;
            while ((message = bufferedQueue.take()) != null)
            {
                this.preserver.remove(message.getMessageId());
            }
            this.preserver.stop(); // no more adds should happen to the preserver after this
            bufferedQueue.clear();
            this.inFlightRequests.set(0);
            ExecutorUtils.stopExecutorService(retriever);
        }
    }

    private void retrieveMessages()
    {
        // Ticks or submitted tasks that run after stop() return here without fetching.
        if (!running.get())
        {
            LOGGER.debug("Prefetcher already stopped, skipping message fetch");
            return;
        }
        // OPEN skips fetching entirely, CLOSED fetches a full batch, and HALF_OPEN fetches one
        // message only when nothing else is in flight, so at most one test fetch is outstanding.
        switch (this.circuitBreaker.getState())
        {
            case OPEN:
                LOGGER.debug("Circuit is OPEN, skipping message fetch");
                return;
            case CLOSED:
                doFetch(this.batchSize);
                break;
            case HALF_OPEN:
                if (this.inFlightRequests.get() > 0)
                {
                    LOGGER.debug("Already {} request in progress, skipping message fetch for test",
                            this.inFlightRequests.get());
                    return;
                }
                doFetch(1); // only one message should be fetched to test the circuit
                break;
            default:
                LOGGER.error("Invalid circuit breaker value: {}", this.circuitBreaker.getState());
        }
    }

    private void doFetch(int fetchSize)
    {
        int bufferSize = this.bufferedQueue.size();
        // The limit is checked against the size at call time, and fetchSize is not reduced by the
        // free space left.
        if (bufferSize >= this.bufferLimit)
        {
            LOGGER.debug("Buffer is full, skipping message fetch");
            return;
        }
        else if (this.inFlightRequests.get() >= this.maxConcurrentRequests)
        {
            LOGGER.debug("Already {} request in progress, skipping message fetch", this.maxConcurrentRequests);
            return;
        }
        LOGGER.debug("Retrieving messages...");
        LOGGER.debug("Buffer contains '{}' messages", bufferSize);
        // Counted before the asynchronous receive starts, so a concurrent tick or get() already
        // sees this request.
        this.inFlightRequests.incrementAndGet();
        this.destination.receive(fetchSize, Destination.MAX_POLLING_TIME, lockTimeToLive, false, false, AbstractCourierRestClient.MAX_RETRIES)
                .subscribe(new CourierObserver<List<AnypointMQMessage>>()
                {
                    @Override
                    public void onSuccess(List<AnypointMQMessage> messages)
                    {
                        // A non-empty result leaves circuit lock handling to
                        // handleRetrieveSuccess; an empty result or an error releases the lock
                        // here.
                        if (messages != null && messages.size() > 0)
                        {
                            handleRetrieveSuccess(messages);
                        }
                        else
                        {
                            LOGGER.debug("No messages received");
                            circuitBreaker.releaseCircuitLock();
                        }
                        // Decremented only after the messages are buffered or dispatched, so a
                        // get() waiting on in-flight requests can find them.
                        inFlightRequests.decrementAndGet();
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        handleRetrieveError(e);
                        circuitBreaker.releaseCircuitLock();
                        inFlightRequests.decrementAndGet();
                    }
                });
    }

    private void handleRetrieveError(Throwable e)
    {
        // Checked in order: timeouts and errors after a stop are only logged, a missing
        // destination is fatal, and anything else is logged and retried on the next tick.
        if (ClientUtils.isTimeout(e))
        {
            LOGGER.debug("Timeout while retrieving messages.");
        }
        else if (requestedToStop())
        {
            LOGGER.debug("Prefetcher already disposed, ignoring exception.", e);
        }
        else if (e instanceof ResourceNotFoundException)
        {
            LOGGER.error("Destination not found: {}. Shutting down scheduler prefetcher...", this.destination.getName());
            // Stopping first drains the buffer and ends scheduling before waiting subscribers are
            // failed and the exception is stored for later get() calls.
            stop();
            raiseErrorOnSubscribers((ResourceNotFoundException) e);
        }
        else
        {
            LOGGER.error("Can not retrieve messages: {}.", MessageUtils.getCompleteMessage(e), e);
        }
    }

    private void handleRetrieveSuccess(List<AnypointMQMessage> messages)
    {
        LOGGER.debug("Received '{}' messages: ", messages.size());

        // State is read again because it may have changed while the receive was in flight. OPEN
        // nacks the batch together with the whole buffer.
        switch (this.circuitBreaker.getState())
        {
            case OPEN:
                nackAll(messages);
                this.circuitBreaker.releaseCircuitLock();
                break;
            case CLOSED:
                dispatchAll(messages);
                break;
            case HALF_OPEN:
                Subscriber<? super AnypointMQMessage> subscriber = waitingSubscribers.poll();
                tryCircuitTest(messages, subscriber);
                break;
            default:
                LOGGER.error("Invalid circuit breaker value: {}", this.circuitBreaker.getState());
        }
    }

    private void tryCircuitTest(List<AnypointMQMessage> messages, Subscriber<? super AnypointMQMessage> subscriber)
    {
        // No subscriber is waiting, so there is nothing to test with: the batch is buffered and no
        // new poll is submitted.
        if (subscriber == null)
        {
            messages.forEach(ScheduledPrefetcher.this::addToBuffer);
            return;
        }
        List<AnypointMQMessage> remainingMessages;
        // Failing to get the lock means another test is running, so the subscriber is re-queued at
        // the tail and the whole batch waits for that test's outcome.
        if (!this.circuitBreaker.acquireCircuitLock())
        {
            waitingSubscribers.offer(subscriber);
            remainingMessages = messages;
        }
        else
        {
            LOGGER.debug("Circuit HALF_OPEN, dispatching single message for testing");
            // Callers always pass a non-empty list, so next() has a message; copyOf then takes
            // whatever the iterator has left.
            Iterator<AnypointMQMessage> messageIterator = messages.iterator(); // dispatch single message
            dispatchMessageToSubscriber(subscriber, messageIterator.next());
            remainingMessages = ImmutableList.copyOf(messageIterator);
        }
        // Blocks the calling thread for up to circuitTtl until the circuit test finishes or the
        // wait is interrupted.
        waitCircuitTest();

        // Example: with 10 fetched messages, one goes to the test subscriber; if the circuit
        // closed the other 9 are dispatched, otherwise they are nacked along with the whole
        // buffer.
        if (this.circuitBreaker.isClosed())
        {
            LOGGER.debug("Circuit recovered, submitting next poll");
            dispatchAll(remainingMessages);
        }
        else
        {
            LOGGER.debug("Circuit testing failed, returning remaining messages to the Queue and waiting for next poll");
            nackAll(remainingMessages);
        }
    }

    private void waitCircuitTest()
    {
        try
        {
            LOGGER.debug("Circuit testing in progress, waiting for circuit test to complete");
            this.circuitBreaker.awaitCircuitLock(this.circuitTtl);
        }
        catch (InterruptedException e)
        {
            // An interrupt only ends the wait early; the circuit state read afterwards still
            // decides the outcome.
            if (running.get())
            {
                LOGGER.debug("Thread interrupted while waiting for the circuit test lock");
            }
        }
    }

    private void dispatchAll(List<AnypointMQMessage> messages)
    {
        for (AnypointMQMessage message : messages)
        {
            // Rechecked for each message, so if the circuit leaves CLOSED mid-batch the remaining
            // messages go to the buffer instead of to subscribers.
            if (this.circuitBreaker.isClosed())
            {
                Subscriber<? super AnypointMQMessage> subscriber = waitingSubscribers.poll();
                if (subscriber != null)
                {
                    dispatchMessageToSubscriber(subscriber, message);
                    continue;
                }
            }
            addToBuffer(message);
        }
        // Asks for another fetch right away so the buffer refills without waiting for the next
        // scheduled tick.
        submitRetrieve();
    }

    private void addToBuffer(AnypointMQMessage message)
    {
        // add message to buffer
        this.preserver.add(message, lockTimeToLive);
        bufferedQueue.add(message);
    }

    private void submitRetrieve()
    {
        if (!requestedToStop())
        {
            retriever.submit(this::retrieveMessages);
        }
    }

    private boolean requestedToStop()
    {
        // True after stop() or once the executor has been shut down by any path.
        return !running.get() || retriever.isShutdown();
    }

    private void raiseErrorOnSubscribers(ResourceNotFoundException resourceNotFoundException)
    {
        // Stored before the waiting subscribers are failed, so a subscription arriving during the
        // loop also fails.
        this.invalidPrefetcherException = resourceNotFoundException;
        Subscriber<? super AnypointMQMessage> subscriber;
        while ((subscriber = waitingSubscribers.poll()) != null)
        {
            subscriber.onError(resourceNotFoundException);
        }
    }

    @Override
    public Observable<AnypointMQMessage> get()
    {
        // Runs once per subscription on the subscribing thread and ends by emitting one message,
        // failing, or parking the subscriber.
        return Observable.create(subscriber ->
            {
                if (this.invalidPrefetcherException != null)
                {
                    subscriber.onError(this.invalidPrefetcherException);
                    return;
                }
                AnypointMQMessage message = bufferedQueue.take();
                // Expired messages are dropped from the buffer and the preserver without being
                // nacked.
                while (message != null && isExpired(message))
                {
                    LOGGER.debug("Discarding expired message with ID '{}'", message.getMessageId());
                    this.preserver.remove(message.getMessageId());
                    message = bufferedQueue.take();
                }

                if (message != null)
                {
                    handleMessageFromBuffer(subscriber, message);
                }
                else
                {
                    LOGGER.debug("No message available in the buffer");
                    // wait for the next message retrieval to complete
                    while (message == null && this.inFlightRequests.get() > 0 && this.running.get())
                    {
                        message = bufferedQueue.poll(20000L, TimeUnit.MILLISECONDS);
                    }
                    if (message == null)
                    {
                        // Nothing arrived, so the subscriber is parked and a fetch is requested; a
                        // later dispatchAll, circuit test or destination error will complete it.
                        waitingSubscribers.offer(subscriber);
                        submitRetrieve();
                    }
                    else
                    {
                        handleMessageFromBuffer(subscriber, message);
                    }
                }
            }
        );
    }

    private void handleMessageFromBuffer(Subscriber<? super AnypointMQMessage> subscriber, AnypointMQMessage message)
    {
        switch (this.circuitBreaker.getState())
        {
            // The message goes back to the queue along with the rest of the buffer, and the
            // subscriber waits for a later batch.
            case OPEN:
                 // Circuit is open, return message to queue and wait to be recovered
                 nackAll(Collections.singletonList(message));
                 waitingSubscribers.offer(subscriber);
                 break;
            case CLOSED:
                // Circuit is closed, resolve pending request immediately
                dispatchMessageToSubscriber(subscriber, message);
                break;
            case HALF_OPEN:
                // Circuit is half-open, run circuit test with one client
                tryCircuitTest(Collections.singletonList(message), subscriber);
                break;
            default:
                LOGGER.error("Invalid circuit breaker value: {}", this.circuitBreaker.getState());
        }
    }

    /**
     * Nacks the given messages together with every message still in the local buffer, removing
     * their preserver entries, in a single fire-and-forget call that is skipped when both are
     * empty.
     */
    private void nackAll(List<AnypointMQMessage> messages)
    {
        LOGGER.debug("Returning all messages to the Queue");
        ImmutableList.Builder<AnypointMQMessage> removedMessages = ImmutableList.builder();
        removedMessages.addAll(messages);
        AnypointMQMessage message;
        while ((message = bufferedQueue.take()) != null)
        {
            this.preserver.remove(message.getMessageId());
            removedMessages.add(message);
        }

        // The given messages may also have preserver entries, for example a message that
        // handleMessageFromBuffer took from the buffer, so their ids are removed too.
        messages.stream().map(AnypointMQMessage::getMessageId).forEach(this.preserver::remove);

        List<Lock> messagesToNack = removedMessages.build()
                .stream()
                .map(Lock::new)
                .collect(Collectors.toList());
        if (!messagesToNack.isEmpty())
        {
            this.destination.nack(messagesToNack, false).fireAndForget();
        }
    }

    private boolean isExpired(AnypointMQMessage message)
    {
        return this.preserver.isExpired(message.getMessageId());
    }

    /**
     * Sends single message to the Subscriber
     */
    private void dispatchMessageToSubscriber(Subscriber<? super AnypointMQMessage> subscriber, AnypointMQMessage message)
    {
        // Each subscriber gets exactly one message. onCompleted runs even if onNext throws, but
        // the preserver entry is removed only when onNext returns normally.
        try {
            LOGGER.debug("Dispatch to subscriber message with ID '{}'", message.getMessageId());
            subscriber.onStart();
            subscriber.onNext(message);
            this.preserver.remove(message.getMessageId());
        } finally {
            subscriber.onCompleted();
        }
    }

    private int getMaxConcurrentRequests(int maxLocalMessages)
    {
        // Limits of 10 or less always allow a single in-flight request.
        return maxLocalMessages > 10 ?
                Math.min(maxLocalMessages / 10, MAX_CONCURRENT_REQUESTS) :
                1;
    }

    /**
     * Used when no preserver is supplied: nothing is tracked, removals report false and no message
     * ever counts as expired.
     */
    private static final class NoOpMessagePreserver implements MessagePreserver
    {

        @Override
        public void add(AnypointMQMessage message, long ttl)
        {

        }

        @Override
        public void add(List<AnypointMQMessage> messages, long ttl)
        {

        }

        @Override
        public boolean remove(String messageId)
        {
            return false;
        }

        @Override
        public boolean isExpired(String messageId)
        {
            return false;
        }

        @Override
        public void stop()
        {

        }
    }

}
