/*
 * Keeps a local buffer of locked messages, filled by a single scheduled retriever thread and
 * handed out to subscribers of get(). Each retriever run goes retrieveMessages → doFetch →
 * receiveMessages, sizing the request by circuit-breaker state, then routes the asynchronous
 * result to handleRetrieveSuccess or handleRetrieveError. A successful batch goes first to parked
 * subscribers and otherwise into the buffer and preserver. get() drains the buffer first,
 * discarding expired entries, waits while fetches are in flight, and otherwise parks the
 * subscriber in waitingSubscribers. The inFlightRequests counter is shared by both paths, and each
 * fetch's completion path decrements it once.
 */
package com.garletia.mq.restclient.internal.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.mq.restclient.circuit.MQCircuitBreaker;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.internal.BufferedQueue;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.MessagePreserver;
import com.garletia.mq.restclient.internal.Prefetcher;
import com.garletia.mq.restclient.utils.ClientUtils;
import com.garletia.mq.restclient.utils.ExecutorUtils;
import com.garletia.mq.restclient.utils.FallbackUtils;
import com.garletia.mq.restclient.utils.MessageUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * Concrete Prefetcher implementation periodically retrieving messages from the configured destination.
 * Users can subscribe to receive messages from the destination by calling `get`.
 * Every message retrieved from the destination is locked during the specified <code>lockTimeToLive</code> duration and
 * is kept in a local buffer waiting to be consumed through a subscription.
 * Every time a subscriber subscribes to the Observable returned by `get`, the ScheduledPrefetcher will return the
 * oldest non expired message from the local buffer
 * If a subscription occurs and the local buffer is empty, the ScheduledPrefetcher will wait for a message to be
 * available from the destination and it will serve it through the registered subscribers.
 * When a message is  being send to a registered subscriber, it removed it from the buffer and is not locked anymore.
 *
 */
public class ScheduledPrefetcher implements Prefetcher {

    /**
     * Upper bound on simultaneous receive calls; getMaxConcurrentRequests never returns more than
     * this.
     */
    public static final int MAX_CONCURRENT_REQUESTS = 3;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledPrefetcher.class);

    private final Destination destination;
    private final int batchSize;
    private final long lockTimeToLive;
    private final int bufferLimit;
    private final MQCircuitBreaker circuitBreaker;
    /**
     * Subscribers that found no message; get() and handleMessageFromBuffer add to it, while
     * dispatchAll, tryCircuitTest and raiseErrorOnSubscribers take from it.
     */
    private final BlockingQueue<Subscriber<? super AnypointMQMessage>> waitingSubscribers = new LinkedBlockingQueue<>();
    /**
     * Receive calls started by doFetch and not yet completed; get() keeps blocking on the buffer
     * while this is positive.
     */
    private final AtomicInteger inFlightRequests = new AtomicInteger(0);
    private final int maxConcurrentRequests;
    private final int circuitTtl;


    /**
     * Flipped only with compareAndSet, so start and stop each act once per transition.
     */
    private AtomicBoolean running;
    private long retrievePeriod;
    private MessagePreserver preserver;
    private BufferedQueue bufferedQueue;
    private final ScheduledExecutorService retriever;
    /**
     * Set once the destination is reported missing; volatile so subscriber threads running get()
     * see it without locking.
     */
    private volatile RestException invalidPrefetcherException;
    /**
     * These three fallback settings are passed to FallbackUtils on every fetch; the seven-argument
     * constructor leaves them 0 and false.
     */
    private int primaryRegionCheckIntervalMilliseconds;
    private int fallbackMessagesCheckIntervalMilliseconds;
    private boolean fallbackFeatureSystemPropertyEnabled;

    public ScheduledPrefetcher(Destination destination, int maxLocalMessages, long lockTimeToLive, long retrievePeriod,
                               MessagePreserver preserver, MQCircuitBreaker circuitBreaker, int circuitTtl) {
        Preconditions.checkArgument(circuitBreaker != null,
                                    "A valid MQ CircuitBreaker implementation should be provided but 'null' was found");
        this.circuitBreaker = circuitBreaker;
        this.destination = destination;
        bufferLimit = maxLocalMessages;
        // A single receive never asks for more than the buffer limit or
        // Destination.MAX_BATCH_SIZE.
        batchSize = Math.min(maxLocalMessages, Destination.MAX_BATCH_SIZE);
        maxConcurrentRequests = getMaxConcurrentRequests(maxLocalMessages);
        this.retrievePeriod = retrievePeriod;
        // Non-positive lock durations fall back to Destination.DEFAULT_LOCK_TTL.
        this.lockTimeToLive = lockTimeToLive <= 0 ? Destination.DEFAULT_LOCK_TTL : lockTimeToLive;
        bufferedQueue = new SimpleBufferedQueue();
        // A single thread serialises every retrieveMessages run, both the periodic ones and those
        // queued by submitRetrieve.
        retriever = Executors.newSingleThreadScheduledExecutor(
                                                               new ThreadFactoryBuilder()
                                                                                         .setNameFormat("scheduled-prefetcher-retriever-%d")
                                                                                         .build());


        // A null preserver is replaced by a no-op one, so the rest of the class calls it without
        // null checks.
        this.preserver = preserver == null
                ? new ScheduledPrefetcher.NoOpMessagePreserver()
                : preserver;
        running = new AtomicBoolean(false);
        this.circuitTtl = circuitTtl;
    }

    public ScheduledPrefetcher(Destination destination, int maxLocalMessages, long lockTimeToLive, long retrievePeriod,
                               MessagePreserver preserver, MQCircuitBreaker circuitBreaker, int circuitTtl,
                               int primaryRegionCheckIntervalMilliseconds, int fallbackMessagesCheckIntervalMilliseconds,
                               boolean fallbackFeatureSystemPropertyEnabled) {
        // Delegates all core setup, then records the region-fallback settings used by doFetch and
        // the receive callbacks.
        this(destination, maxLocalMessages, lockTimeToLive, retrievePeriod, preserver, circuitBreaker, circuitTtl);
        this.primaryRegionCheckIntervalMilliseconds = primaryRegionCheckIntervalMilliseconds;
        this.fallbackMessagesCheckIntervalMilliseconds = fallbackMessagesCheckIntervalMilliseconds;
        this.fallbackFeatureSystemPropertyEnabled = fallbackFeatureSystemPropertyEnabled;
    }

    public void start() {
        // A repeated start is a no-op; the first fetch runs immediately and then every
        // retrievePeriod milliseconds.
        if (running.compareAndSet(false, true)) {
            retriever.scheduleAtFixedRate(this::retrieveMessages, 0, retrievePeriod, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        // Buffered messages are only dropped from the preserver here, not nacked. The counter is
        // reset and the executor shut down last.
        if (running.compareAndSet(true, false)) {
            AnypointMQMessage message;
            while ((message = bufferedQueue.take()) != null) {
                preserver.remove(message.getMessageId());
            }

            preserver.stop();
            bufferedQueue.clear();
            inFlightRequests.set(0);
            ExecutorUtils.stopExecutorService(retriever);
        }
    }

    private void retrieveMessages() {

        // Runs already scheduled or submitted may still fire after stop, so each run checks the
        // flag first.
        if (!running.get()) {
            LOGGER.debug("Prefetcher already stopped, skipping message fetch");
            return;
        }
        // OPEN fetches nothing, CLOSED fetches a full batch, and HALF_OPEN fetches a single
        // message as a probe, but only when no request is in flight.
        switch (circuitBreaker.getState()) {
            case OPEN:
                LOGGER.debug("Circuit is OPEN, skipping message fetch");
                break;
            case CLOSED:
                doFetch(batchSize);
                break;
            case HALF_OPEN:
                if (inFlightRequests.get() > 0) {
                    LOGGER.debug("Already {} request in progress, skipping message fetch for test", inFlightRequests.get());
                    break;
                }
                doFetch(1);
                break;
            default:
                LOGGER.error("Invalid circuit breaker value: {}", circuitBreaker.getState());
                //ignore message polling
        }

    }

    private void doFetch(int fetchSize) {
        int bufferSize = bufferedQueue.size();
        // The limit is checked against the size before fetching, so it is a soft cap: with a limit
        // of 10 and 9 buffered, a batch of 10 can leave 19.
        if (bufferSize >= bufferLimit) {
            LOGGER.debug("Buffer is full, skipping message fetch");
            return;
        }

        if (inFlightRequests.get() >= maxConcurrentRequests) {
            LOGGER.debug("Already {} request in progress, skipping message fetch", maxConcurrentRequests);
            return;
        }

        LOGGER.debug("Retrieving messages...");
        LOGGER.debug("Buffer contains '{}' messages", bufferSize);

        // Counted before the asynchronous call starts; every completion path in receiveMessages
        // decrements it, except a retry against the primary region, which carries the count over.
        inFlightRequests.incrementAndGet();

        //Are we in region fallback?  If yes do the receive on the fallback
        //and then check that we have consumed all the messages
        ReceiveMessageConfiguration receiveMessageConfiguration = FallbackUtils.determineReceiveMessageConfiguration(destination,
                                                                                                                      primaryRegionCheckIntervalMilliseconds,
                                                                                                                      fallbackMessagesCheckIntervalMilliseconds,
                                                                                                                      fallbackFeatureSystemPropertyEnabled);
        // Fallback destination, short polling and retry count all come from the computed
        // configuration.
        receiveMessages(fetchSize, receiveMessageConfiguration.getUseFallbackDestination(), receiveMessageConfiguration.getShortPolling(),
                        receiveMessageConfiguration.getRetryCount());

    }

    private void receiveMessages(int fetchSize, boolean useFallbackDestination, boolean shortPolling, int retryCount) {
        // Waits up to Destination.MAX_POLLING_TIME for messages and asks for each to stay locked
        // for lockTimeToLive.
        destination.receive(fetchSize, Destination.MAX_POLLING_TIME, lockTimeToLive, useFallbackDestination, shortPolling, retryCount)
                   .subscribe(new CourierObserver<List<AnypointMQMessage>>() {
                       // When fallback is enabled and configured, FallbackUtils may ask for a
                       // retry on the primary region. That retry uses a fallback flag of false and
                       // a short-polling flag of false, and it returns without decrementing, so
                       // the same in-flight slot covers it.
                       @Override
                       public void onSuccess(List<AnypointMQMessage> messages) {
                           //Do this only if it is a destination configured for fallback
                           if (fallbackFeatureSystemPropertyEnabled
                                   && destination.getFallbackConfiguration().equals(Destination.FallbackConfiguration.CONFIGURED)) {
                               ReceiveMessageResult receiveMessageResult =
                                       FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destination, useFallbackDestination, primaryRegionCheckIntervalMilliseconds);
                               if (receiveMessageResult.getMakeCallToPrimary()) {
                                   receiveMessages(fetchSize, false, false, receiveMessageResult.getRetryCount());
                                   return;
                               }
                           }
                           if (messages != null && messages.size() > 0) {
                               for (AnypointMQMessage message : messages) {
                                   // Tags each message with the region it came from, so nackAll
                                   // can return it to the right destination.
                                   message.setPublishedToFallback(useFallbackDestination);
                               }
                               handleRetrieveSuccess(messages);
                           } else {
                               LOGGER.debug("No messages received");
                               // An empty result still finishes the request: it releases the
                               // circuit lock and frees the in-flight slot.
                               circuitBreaker.releaseCircuitLock();
                               inFlightRequests.decrementAndGet();
                           }
                       }

                       // Uses the same primary-retry decision as onSuccess; otherwise the error is
                       // handled, the circuit lock released and the slot freed.
                       @Override
                       public void onError(Throwable e) {
                           //Do this only if it is a destination configured for fallback
                           if (fallbackFeatureSystemPropertyEnabled
                                   && destination.getFallbackConfiguration().equals(Destination.FallbackConfiguration.CONFIGURED)) {
                               ReceiveMessageResult receiveMessageResult =
                                       FallbackUtils.determineReceiveNextStepsOnError(e, destination, useFallbackDestination, primaryRegionCheckIntervalMilliseconds);
                               if (receiveMessageResult.getMakeCallToPrimary()) {
                                   receiveMessages(fetchSize, false, false, receiveMessageResult.getRetryCount());
                                   return;
                               }
                           }
                           handleRetrieveError(e);
                           circuitBreaker.releaseCircuitLock();
                           inFlightRequests.decrementAndGet();
                       }
                   });
    }

    private void handleRetrieveError(Throwable e) {
        // Checks run in order: timeouts, then a stopped prefetcher, then a missing destination;
        // anything else is logged as an error.
        if (ClientUtils.isTimeout(e)) {
            LOGGER.debug("Timeout while retrieving messages.");
        } else if (requestedToStop()) {
            LOGGER.debug("Prefetcher already disposed, ignoring exception.", e);

        } else if (e instanceof ResourceNotFoundException) {
            //No need to keep trying receiving messages if the destination is not found.
            //Raise error on all pending subscribers and stop prefetcher
            LOGGER.error("Destination not found: {}. Shutting down scheduler prefetcher...", destination.getName());
            // Stops first, which halts fetching and drains the buffer, then fails every parked
            // subscriber with the same exception.
            stop();
            raiseErrorOnSubscribers((ResourceNotFoundException) e);

        } else {
            LOGGER.error("Can not retrieve messages: {}.", MessageUtils.getCompleteMessage(e), e);
        }
    }

    private void handleRetrieveSuccess(List<AnypointMQMessage> messages) {
        LOGGER.debug("Received '{}' messages: ", messages.size());
        // OPEN here means the circuit opened while the request was in flight, so the batch and the
        // whole buffer go back via nackAll.
        switch (circuitBreaker.getState()) {
            case OPEN:
                nackAll(messages);
                circuitBreaker.releaseCircuitLock();
                inFlightRequests.decrementAndGet();
                break;
            case CLOSED:
                dispatchAll(messages, true);
                break;
            case HALF_OPEN:
                // The oldest parked subscriber, or null if there is none, becomes the recipient of
                // the probe message.
                tryCircuitTest(messages, waitingSubscribers.poll(), true);
                break;
            default:
                LOGGER.error("Invalid circuit breaker value: {}", circuitBreaker.getState());
                inFlightRequests.decrementAndGet();
        }
    }

    /**
     * endsRequest is true for a fetch result: this call then decrements the in-flight count once,
     * on whichever path it takes. Messages taken from the buffer end no request.
     */
    private void tryCircuitTest(List<AnypointMQMessage> messages, Subscriber<? super AnypointMQMessage> subscriber, boolean endsRequest) {
        // With no subscriber to test against, the whole batch is buffered and the request ends.
        if (subscriber == null) {
            messages.forEach(this::addToBuffer);
            endRequest(endsRequest);
            return;
        }
        List<AnypointMQMessage> remainingMessages = messages;

        // Only the caller that acquires the circuit lock dispatches a probe. For example, with
        // three messages the subscriber gets the first and the other two remain. A caller that
        // fails to acquire it parks its subscriber again.
        if (circuitBreaker.acquireCircuitLock()) {
            LOGGER.debug("Circuit HALF_OPEN, dispatching single message for testing");
            Iterator<AnypointMQMessage> messageIterator = messages.iterator();
            dispatchMessageToSubscriber(subscriber, messageIterator.next());
            remainingMessages = ImmutableList.copyOf(messageIterator);
        } else {
            waitingSubscribers.offer(subscriber);
        }

        // Blocks until the circuit test completes or circuitTtl elapses, then decides from the
        // resulting state.
        waitCircuitTest();

        // If the probe closed the circuit, the remaining messages are dispatched normally;
        // otherwise they and the buffer are nacked.
        if (circuitBreaker.isClosed()) {
            LOGGER.debug("Circuit recovered, submitting next poll");
            dispatchAll(remainingMessages, endsRequest);
        } else {
            LOGGER.debug("Circuit testing failed, returning remaining messages to the Queue and waiting for next poll");
            nackAll(remainingMessages);
            endRequest(endsRequest);
        }
    }

    private void waitCircuitTest() {
        try {
            LOGGER.debug("Circuit testing in progress, waiting for circuit test to complete");
            circuitBreaker.awaitCircuitLock(circuitTtl);
        } catch (InterruptedException e) {
            if (running.get()) {
                LOGGER.debug("Thread interrupted while waiting for the circuit test lock");
            }
        }
    }

    private void dispatchAll(List<AnypointMQMessage> messages, boolean endsRequest) {
        for (AnypointMQMessage message : messages) {
            // State is checked per message, so if the circuit leaves CLOSED mid-loop, the
            // remaining messages are buffered instead of dispatched.
            if (circuitBreaker.isClosed()) {
                Subscriber<? super AnypointMQMessage> subscriber = waitingSubscribers.poll();
                if (subscriber != null) {
                    dispatchMessageToSubscriber(subscriber, message);
                    continue;
                }
            }
            addToBuffer(message);
        }
        // After a batch is placed, another retrieve is queued at once instead of waiting for the
        // next period.
        endRequest(endsRequest);
        submitRetrieve();
    }

    private void endRequest(boolean endsRequest) {
        if (endsRequest) {
            inFlightRequests.decrementAndGet();
        }
    }

    private void addToBuffer(AnypointMQMessage message) {
        // The preserver tracks the message's lock before it enters the buffer, where a consumer
        // could take it.
        preserver.add(message, lockTimeToLive);
        bufferedQueue.add(message);
    }

    private void submitRetrieve() {
        if (!requestedToStop()) {
            retriever.submit(this::retrieveMessages);
        }
    }

    private boolean requestedToStop() {
        // True once stop has run or the executor has otherwise been shut down, which prevents
        // submitting to a dead executor.
        return !running.get() || retriever.isShutdown();
    }

    private void raiseErrorOnSubscribers(ResourceNotFoundException resourceNotFoundException) {
        // Stored before draining, so later get() calls fail immediately instead of parking.
        invalidPrefetcherException = resourceNotFoundException;
        Subscriber<? super AnypointMQMessage> subscriber;
        while ((subscriber = waitingSubscribers.poll()) != null) {
            subscriber.onError(resourceNotFoundException);
        }
    }

    /**
     * Returns an Observable that contains the oldest non expired message from the buffer.
     * If the buffer is empty, the oldest message from the Queue retrieved from the destination will be returned. If
     * there isn't any messages available at the moment of the subscription, it will wait until one is available.
     */
    @Override
    public Observable<AnypointMQMessage> get() {
        // The body runs on each subscription, on the subscribing thread, and may block while
        // fetches are in flight.
        return Observable.create(subscriber -> {
            if (invalidPrefetcherException != null) {
                subscriber.onError(invalidPrefetcherException);
                return;
            }
            AnypointMQMessage message = bufferedQueue.take();
            //Remove messages from the buffer that have expired, if any.
            while (message != null && isExpired(message)) {
                LOGGER.debug("Discarding expired message with ID '{}'", message.getMessageId());
                preserver.remove(message.getMessageId());
                message = bufferedQueue.take();
            }
            if (message != null) {
                handleMessageFromBuffer(subscriber, message);
                return;
            }

            LOGGER.debug("No message available in the buffer");

            // While fetches are outstanding and the prefetcher runs, waits up to 20 seconds per
            // round for one to land in the buffer.
            while (message == null && inFlightRequests.get() > 0 && running.get()) {
                message = bufferedQueue.poll(20000L, TimeUnit.MILLISECONDS);
            }

            // One last non-blocking take catches a message buffered just as the wait loop ended.
            if (message == null) {
                message = bufferedQueue.take();
            }

            if (message == null) {
                waitingSubscribers.offer(subscriber);
                // A missing destination may have stopped the prefetcher while this subscriber
                // waited, so raiseErrorOnSubscribers may have run already. Whichever of the two
                // removes the subscriber errors it.
                if (invalidPrefetcherException != null && waitingSubscribers.remove(subscriber)) {
                    subscriber.onError(invalidPrefetcherException);
                }
                // Parks the subscriber and queues an immediate fetch so it is served without
                // waiting for the next period.
                submitRetrieve();
            } else {
                handleMessageFromBuffer(subscriber, message);
            }
        });
    }

    private void handleMessageFromBuffer(Subscriber<? super AnypointMQMessage> subscriber, AnypointMQMessage message) {
        // OPEN nacks the message with the buffer and parks the subscriber; CLOSED delivers
        // directly; HALF_OPEN probes with endsRequest false, since no fetch owns this message.
        switch (circuitBreaker.getState()) {
            case OPEN:
                nackAll(Collections.singletonList(message));
                waitingSubscribers.offer(subscriber);
                break;
            case CLOSED:
                dispatchMessageToSubscriber(subscriber, message);
                break;
            case HALF_OPEN:
                tryCircuitTest(Collections.singletonList(message), subscriber, false);
                break;
            default:
                LOGGER.error("Invalid circuit breaker value: {}", circuitBreaker.getState());
        }
    }

    /**
     * Returns the given messages plus everything left in the buffer, removing each from the
     * preserver. It splits them by publishedToFallback and sends one nack per region without
     * waiting for the outcome.
     */
    private void nackAll(List<AnypointMQMessage> messages) {
        LOGGER.debug("Returning all messages to the Queue");
        ImmutableList.Builder<AnypointMQMessage> removedMessages = ImmutableList.builder();
        removedMessages.addAll(messages);
        AnypointMQMessage message;
        while ((message = bufferedQueue.take()) != null) {
            preserver.remove(message.getMessageId());
            removedMessages.add(message);
        }
        // The given messages may never have been buffered, so their preserver entries are removed
        // explicitly.
        messages.stream().map(AnypointMQMessage::getMessageId).forEach(preserver::remove);
        Map<Boolean, List<AnypointMQMessage>> nackToFallbackDestination =
                removedMessages.build().stream().collect(Collectors.partitioningBy(AnypointMQMessage::getPublishedToFallback));
        List<Lock> messagesToNackPrimary = nackToFallbackDestination.get(false). //Original destination
                stream().
                map(Lock::new).
                collect(Collectors.toList());
        List<Lock> messagesToNackFallback = nackToFallbackDestination.get(true). //Different destination than original one
                stream().
                map(Lock::new).
                collect(Collectors.toList());

        if (!messagesToNackPrimary.isEmpty()) {
            destination.nack(messagesToNackPrimary, false).fireAndForget();
        }
        if (!messagesToNackFallback.isEmpty()) {
            destination.nack(messagesToNackFallback, true).fireAndForget();
        }
    }

    private boolean isExpired(AnypointMQMessage message) {
        return preserver.isExpired(message.getMessageId());
    }

    private void dispatchMessageToSubscriber(Subscriber<? super AnypointMQMessage> subscriber, AnypointMQMessage message) {
        try {
            LOGGER.debug("Dispatch to subscriber message with ID '{}'", message.getMessageId());
            // onCompleted sits in finally, so the subscriber is always terminated; if onNext
            // throws, the preserver entry is not removed.
            subscriber.onStart();
            subscriber.onNext(message);
            preserver.remove(message.getMessageId());
        } finally {
            subscriber.onCompleted();
        }
    }

    private int getMaxConcurrentRequests(int maxLocalMessages) {
        // For example, 5 local messages gives 1, 25 gives 25/10 = 2, and 100 gives min(10, 3) = 3.
        return maxLocalMessages > 10 ? Math.min(maxLocalMessages / 10, MAX_CONCURRENT_REQUESTS) : 1;
    }

    /**
     * Used when no preserver is given: isExpired is always false, so get() never discards buffered
     * messages as expired.
     */
    private static final class NoOpMessagePreserver implements MessagePreserver {

        @Override
        public void add(AnypointMQMessage message, long ttl) {
            //Do nothing
        }

        @Override
        public void add(List<AnypointMQMessage> messages, long ttl) {
            //Do nothing
        }

        @Override
        public boolean remove(String messageId) {
            return false; //Do nothing
        }

        @Override
        public boolean isExpired(String messageId) {
            return false; //Do nothing
        }

        @Override
        public void stop() {
            //Do nothing
        }
    }
}
