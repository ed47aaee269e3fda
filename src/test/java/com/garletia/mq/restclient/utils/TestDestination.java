/*
 * An in-memory Destination for tests that records how a consumer drives it. Sends put messages on
 * a concurrent queue at once and return per-message results. Each subscription to a receive result
 * polls up to a batch from that queue on a small pool and records the receive. Lock-interval
 * changes are counted in total and per message id. Acks and nacks only echo success, and the
 * fallback and region settings report fixed values while their setters ignore input.
 */
package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.DefaultMessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.impl.DefaultCourierObservable;
import com.garletia.mq.restclient.internal.impl.LockedMessage;
import com.garletia.mq.restclient.internal.impl.TimeSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscriber;

public class TestDestination implements Destination {

    private static final String DEFAULT_NAME = "Test Destination";
    private final String name;
    /**
     * Sends on the caller's thread and receives on pool threads share it.
     */
    private final Queue<AnypointMQMessage> queue = new ConcurrentLinkedQueue<>();
    private final TimeSupplier timeSupplier;
    /**
     * Volatile so test threads can read the counters written by pool threads; it rises by one per
     * completed poll, including polls that found nothing.
     */
    private volatile int receiveCount;
    /**
     * Stays -1 until the first poll finishes, so a test can tell "never received" from a real
     * timestamp taken from the time supplier.
     */
    private volatile long lastReceiveTime;
    /**
     * Counts calls, not messages: one modifyLockInterval call with three messages adds one here
     * and one to each of the three per-message entries.
     */
    private int modifyLockIntervalCount;
    private Map<String, Integer> modifyLockIntervalCountPerMessage;
    private ExecutorService executorService;

    public TestDestination(TimeSupplier timeSupplier) {
        this(DEFAULT_NAME, timeSupplier);
    }

    public TestDestination(String name, TimeSupplier timeSupplier) {
        this.name = name;
        this.timeSupplier = timeSupplier;
        this.lastReceiveTime=-1;
        this.modifyLockIntervalCountPerMessage = new HashMap<>();
        // receive runs each poll on this pool, so subscribers get their results on a pool thread
        // rather than the subscribing one. Idle pool threads end, as nothing shuts the pool down.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
        executor.allowCoreThreadTimeOut(true);
        this.executorService = executor;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    public int getModifyLockIntervalCount() {
        return modifyLockIntervalCount;
    }

    /**
     * Ids that were never passed to modifyLockInterval report 0 rather than null.
     */
    public int getModifyLockIntervalCount(String messageId) {
        Integer count = modifyLockIntervalCountPerMessage.get(messageId);
        return count != null ? count : 0;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The flag is ignored because this destination has only one name.
     */
    public String getName(boolean getFallbackName) {
        return getName();
    }

    public void setFallbackName(String fallbackName) {

    }

    public void setFallbackRegion(String fallbackRegion) {

    }

    public Optional<String> getFallbackRegion() {
        return Optional.empty();
    }

    /**
     * The fallback and region members below report "not configured", "primary up" and "no fallback
     * messages" as constants, so tests always follow the primary path.
     */
    @Override
    public FallbackConfiguration getFallbackConfiguration() {
        return FallbackConfiguration.NOT_CONFIGURED;
    }

    @Override
    public void setFallbackConfiguration(FallbackConfiguration newFallbackConfiguration) {
    }

    @Override
    public boolean getPrimaryRegionDown() {
        return false;
    }

    @Override
    public void setPrimaryRegionDown(boolean primaryRegionDown) {
    }
    @Override
    public long getPrimaryRegionStatusLastChecked() {
        return 0;
    }

    @Override
    public void setPrimaryRegionStatusLastChecked(long primaryRegionStatusLastChecked) {
    }

    @Override
    public boolean getFallbackHasMessages() {
        return false;
    }
    @Override
    public void setFallbackHasMessages(boolean fallbackHasMessages) {

    }

    @Override
    public long getFallbackMessagesLastChecked() {
        return 0L;
    }

    @Override
    public void setFallbackMessagesLastChecked(long fallbackMessagesLastChecked) {

    }

    @Override
    public CourierObservable<FallbackConfigResult> fetchFallbackConfiguration(boolean useFallbackDestination, int retryCount) {
        return null;
    }

    /**
     * The message is queued during this call, before anyone subscribes, so it is visible to
     * receives even if the returned result is never observed.
     */
    public CourierObservable<MessageIdResult> send(AnypointMQMessage message, boolean useFallbackDestination, int retryCount) {
        return new DefaultCourierObservable<>(addToQueue(message));
    }

    private MessageIdResult addToQueue(AnypointMQMessage message) {
        // The offer result picks the status in the returned result, "successful" or "ERROR", keyed
        // by the message's own id.
        return queue.offer(message) ? createSuccessfulMessageIdResult(message) : createErrorlMessageIdResult(message);
    }

    /**
     * Messages are queued in list order, and results come back in the same order, one per message.
     */
    public CourierObservable<List<MessageIdResult>> send(List<AnypointMQMessage> messages, boolean useFallbackDestination, int retryCount) {
        List<MessageIdResult> results = new ArrayList<>();
        for (AnypointMQMessage message : messages) {
            results.add(addToQueue(message));
        }
        return new DefaultCourierObservable<>(results);
    }

    /**
     * Polls for one message with no wait and no lock TTL on the primary destination; on an empty
     * queue the sleep is zero milliseconds and an empty list is emitted.
     */
    public CourierObservable<List<AnypointMQMessage>> receive() {
        return receive(1, 0, 0, false, false, AbstractCourierRestClient.MAX_RETRIES);
    }

    @Override
    public CourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl, boolean useFallbackDestination, boolean shortPolling, int retryCount) {
        // Built with Observable.create, so no polling happens until a subscriber arrives, and each
        // separate subscription runs its own poll on the pool.
        Observable<List<AnypointMQMessage>> objectObservable = Observable.create(subscriber -> {
            executorService.submit(() -> {
                List<AnypointMQMessage> result = new ArrayList<>();
                // Example: batchSize 3 with two messages queued gives a list of two, because the
                // third poll returns null and ends the loop; batchSize 0 gives an empty list
                // without any sleep.
                if (!queue.isEmpty()) {
                    for (int i = 0; i < batchSize; i++) {
                        // Another receive may take the last message first, so poll decides.
                        AnypointMQMessage message = queue.poll();
                        if (message != null) {
                            result.add(message);
                        } else {
                            break;
                        }
                    }
                } else {
                    // nothing queued: simulate the polling wait
                    try {
                        Thread.sleep(pollingTime);
                    } catch (InterruptedException e) {

                    }
                }
                // Inside the lambda "this" is the destination, so concurrent polls serialize on it
                // and the count and the time are updated together.
                synchronized (this) {
                    receiveCount++;
                    lastReceiveTime = timeSupplier.get();
                }

                // Exactly one list is emitted per subscription, possibly empty, followed by
                // completion; no error is ever signalled.
                subscriber.onNext(result);
                subscriber.onCompleted();
            });
        });

        return new DefaultCourierObservable<>(objectObservable);
    }

    /**
     * Neither ack nor nack touches the queue: a polled message has already left it, so a nack
     * causes no redelivery here.
     */
    public CourierObservable<List<MessageIdResult>> ack(List<Lock> locks, boolean usedFallbackDestination) {
        return createSuccessResultsWithLocks(locks);
    }

    public CourierObservable<MessageIdResult> ack(Lock lock, boolean usedFallbackDestination) {
        return createSuccessResultsWithLock(lock);
    }

    public CourierObservable<List<MessageIdResult>> nack(List<Lock> locks, boolean usedFallbackDestination) {
        return createSuccessResultsWithLocks(locks);
    }

    public CourierObservable<MessageIdResult> nack(Lock lock, boolean usedFallbackDestination) {
        return createSuccessResultsWithLock(lock);
    }

    /**
     * Example: a call with [a, b] and then a call with [a] leaves a total of 2, with a at 2 and b
     * at 1; an id repeated within one list is counted once per occurrence.
     */
    public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMQMessage> messages, int lockInterval, boolean usedFallbackDestination) {
        this.modifyLockIntervalCount++;
        for (AnypointMQMessage message : messages) {
            Integer current = this.modifyLockIntervalCountPerMessage.get(message.getMessageId());
            current = current == null ? 1 : current + 1;
            this.modifyLockIntervalCountPerMessage.put(message.getMessageId(), current);
        }
        return createSuccessResults(messages);
    }

    /**
     * Same counting as the overload above, but it reads ids from the wrapped messages and unwraps
     * them so the results are built the same way.
     */
    public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages, boolean usedFallbackDestination) {
        this.modifyLockIntervalCount++;
        List<AnypointMQMessage> messages = new ArrayList<>();
        for (LockedMessage lockedMessage : lockedMessages) {
            Integer current = this.modifyLockIntervalCountPerMessage.get(lockedMessage.getMessage().getMessageId());
            current = current == null ? 1 : current + 1;
            this.modifyLockIntervalCountPerMessage.put(lockedMessage.getMessage().getMessageId(), current);
            messages.add(lockedMessage.getMessage());
        }
        return createSuccessResults(messages);
    }

    public AnypointMQMessageBuilder newMessageBuilder() {
        return null;
    }

    /**
     * The helpers below build "successful" results with an empty third field, taking the id from a
     * message or from a lock.
     */
    private CourierObservable<List<MessageIdResult>> createSuccessResults(List<AnypointMQMessage> messages) {
        List<MessageIdResult> results = messages.stream().map(this::createSuccessfulMessageIdResult).collect(Collectors.toList());
        return new DefaultCourierObservable<>(results);
    }

    private CourierObservable<List<MessageIdResult>> createSuccessResultsWithLocks(List<Lock> locks) {
        List<MessageIdResult> results = locks.stream().map(this::createSuccessfulMessageIdResult).collect(Collectors.toList());
        return new DefaultCourierObservable<>(results);
    }

    private CourierObservable<MessageIdResult> createSuccessResults(AnypointMQMessage message) {
        return new DefaultCourierObservable<>(createSuccessfulMessageIdResult(message));
    }

    private CourierObservable<MessageIdResult> createSuccessResultsWithLock(Lock lock) {
        return new DefaultCourierObservable<>(createSuccessfulMessageIdResult(lock));
    }

    private MessageIdResult createSuccessfulMessageIdResult(AnypointMQMessage message) {
        return new DefaultMessageIdResult(message.getMessageId(), "successful", "");
    }

    private MessageIdResult createSuccessfulMessageIdResult(Lock lock) {
        return new DefaultMessageIdResult(lock.getMessageId(), "successful", "");
    }

    private MessageIdResult createErrorlMessageIdResult(AnypointMQMessage message) {
        return new DefaultMessageIdResult(message.getMessageId(), "ERROR", "");
    }

}
