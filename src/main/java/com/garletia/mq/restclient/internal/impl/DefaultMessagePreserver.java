/*
 * Keeps the broker locks of received messages alive until callers release them. A single-thread
 * task, scheduled from the constructor to start at once and repeat every refreshFrequency ms (500
 * by default), scans the tracked messages. Those whose ttl has fully passed since their last
 * refresh move to the expired set. Those past 80% of their ttl are sent to the destination's
 * modifyLockInterval in batches of ten, split by whether the message was published to the fallback
 * destination. Answers arrive asynchronously: a renewed id gets its clock reset, while a refused
 * id or a failed batch is dropped. The collections are concurrent because callers add, remove and
 * query while the task runs; stop shuts the executor down.
 */
package com.garletia.mq.restclient.internal.impl;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.MessagePreserver;
import com.garletia.mq.restclient.utils.ExecutorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link MessagePreserver}.
 * <p>
 * The preserver will monitor an internal list of messages and their ttl and will refresh their lock as necessary.
 */
public class DefaultMessagePreserver implements MessagePreserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMessagePreserver.class);

    private static final int UPDATE_BATCH_SIZE = 10;
    private static final int PRESERVE_INTERVAL = 500;

    /**
     * Messages still being refreshed, keyed by message id; adding the same id again replaces the
     * entry and restarts its clock.
     */
    private final Map<String, InternalPreservedMessage> preservedMessages = new ConcurrentHashMap<>();
    /**
     * Ids whose ttl passed before a renewal landed; they stay until removed or re-added, so
     * isExpired keeps answering true for them.
     */
    private final Collection<String> expiredMessages = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService preserver;

    private final TimeSupplier timeSupplier;

    private final Destination destination;
    /**
     * Period of the refresh task in milliseconds, handed to scheduleAtFixedRate, which rejects a
     * zero or negative value with an IllegalArgumentException.
     */
    private final long refreshFrequency;

    /**
     * Creates an instance.
     *
     * @param timeSupplier the supplier to obtain the current time.
     * @param destination  the Destination that can be used to refresh the ttl of messages being preserved.
     */
    public DefaultMessagePreserver(Destination destination, TimeSupplier timeSupplier) {
        this(destination, timeSupplier, PRESERVE_INTERVAL);
    }

    /**
     * Creates an instance.
     *
     * @param timeSupplier the supplier to obtain the current time.
     * @param destination  the Destination that can be used to refresh the ttl of messages being preserved.
     */
    public DefaultMessagePreserver(Destination destination, TimeSupplier timeSupplier, long refreshFrequency) {
        this.timeSupplier = timeSupplier;
        this.destination = destination;
        this.refreshFrequency = refreshFrequency;
        // createExecutorService is called from the constructor, so an override in a subclass runs
        // before that subclass's own fields are assigned.
        this.preserver = createExecutorService();
        this.start();
    }

    private void start() {
        this.preserver.scheduleAtFixedRate(() -> {
            final long now = now();

            final List<LockedMessage> messagesToUpdate = new ArrayList<>();
            for (final InternalPreservedMessage preservedMessage : this.preservedMessages.values()) {
                // Example: with ttl 1000 and a last update at t=0, the tick at t=900 renews it
                // (900 > 800); if no successful answer has reset it by a tick after t=1000, it is
                // marked expired instead.
                if (preservedMessage.isExpired(now)) {
                    markExpired(preservedMessage.message.getMessageId());
                } else if (preservedMessage.isAboutToExpire(now)) {
                    messagesToUpdate.add(new LockedMessage(preservedMessage.message, preservedMessage.ttl));
                }
            }

            if (!messagesToUpdate.isEmpty()) {
                // Each lock is renewed at the destination the message came from, primary or fallback.
                final Map<Boolean, List<LockedMessage>> messagesByDestination = messagesToUpdate.stream()
                        .collect(Collectors.partitioningBy(lockedMessage -> lockedMessage.getMessage().getPublishedToFallback()));
                // partitioningBy always yields both keys, but an empty list gives no partitions
                // and so no call; 23 primary messages go out as batches of 10, 10 and 3.
                messagesByDestination.forEach((usedFallbackDestination, messages) -> Lists.partition(messages, UPDATE_BATCH_SIZE)
                        .forEach(partition -> modifyLockInterval(partition, usedFallbackDestination)));
            }

        }, 0, this.refreshFrequency, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        ExecutorUtils.stopExecutorService(this.preserver);
    }

    private void modifyLockInterval(final List<LockedMessage> messagesToUpdate, final boolean usedFallbackDestination) {
        // The observer may run later on another thread, after the message was removed or re-added;
        // update then touches only whatever entry is present.
        this.destination.modifyLockInterval(messagesToUpdate, usedFallbackDestination).subscribe(new CourierObserver<List<MessageIdResult>>() {
            @Override
            public void onSuccess(List<MessageIdResult> messageIdResults) {
                final long now = now();
                for (final MessageIdResult messageIdResult : messageIdResults) {
                    if (messageIdResult.isSuccess()) {
                        // The new last-update time is taken when the answer arrives, not when the
                        // request was sent.
                        DefaultMessagePreserver.this.update(messageIdResult.getMessageId(), now);
                    } else {
                        LOGGER.debug("Failed to update lock TTL for message {}: {}", messageIdResult.getMessageId(), messageIdResult.getStatusMessage());
                        // A refused renewal drops the message outright rather than marking it
                        // expired, so isExpired reports false for it afterwards.
                        DefaultMessagePreserver.this.remove(messageIdResult.getMessageId());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LOGGER.debug("An error occurred while updating the lockTTL for a message batch: " + e.getMessage(), e);
                // A failed call loses every message of this batch, since none of their locks is
                // known to be renewed.
                messagesToUpdate.forEach(m -> DefaultMessagePreserver.this.remove(m.getMessage().getMessageId()));
            }
        });
    }

    /**
     * Creates a new {@link ScheduledExecutorService} to use for spawning Threads in which
     * ttl for the given messages will be updated.
     *
     * @return a non-null instance.
     */
    protected ScheduledExecutorService createExecutorService() {
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("default-message-preserver-%d").build());
    }

    @Override
    public void add(List<AnypointMQMessage> messages, long ttl) {
        for (AnypointMQMessage message : messages) {
            add(message, ttl);
        }
    }

    @Override
    public void add(AnypointMQMessage message, long ttl) {
        LOGGER.debug("Adding preserved message - {}", message.getMessageId());
        // Re-adding an id that had expired clears its expired mark so it is tracked afresh.
        this.expiredMessages.remove(message.getMessageId());
        this.preservedMessages.put(message.getMessageId(), new InternalPreservedMessage(message, ttl, now()));
    }

    @Override
    public boolean remove(String messageId) {
        LOGGER.debug("Removing preserved message - {}", messageId);
        // Returns true when the id was in either collection, false when it was in neither.
        if (this.preservedMessages.remove(messageId) == null) {
            // Try to remove from the expired messages
            return this.expiredMessages.remove(messageId);
        } else {
            return true;
        }
    }

    @Override
    public boolean isExpired(String messageId) {
        // Expiry is also checked on demand, so a caller sees it before the next tick notices.
        if (this.expiredMessages.contains(messageId)) {
            return true;
        }

        final InternalPreservedMessage preservedMessage = this.preservedMessages.get(messageId);
        if (preservedMessage != null && preservedMessage.isExpired(now())) {
            markExpired(preservedMessage.message.getMessageId());
            return true;
        }

        return false;
    }

    private void markExpired(String messageId) {
        this.preservedMessages.remove(messageId);
        this.expiredMessages.add(messageId);
        LOGGER.debug("Message expired - {}", messageId);
    }

    private long now() {
        return this.timeSupplier.get();
    }

    private void update(String messageId, long now) {
        InternalPreservedMessage preservedMessage = this.preservedMessages.get(messageId);
        if (preservedMessage != null) {
            preservedMessage.update(now);
        }
    }

    private static class InternalPreservedMessage {

        /**
         * Fraction of the ttl after which a lock is renewed.
         */
        private static final double MIN_TOLERANCE = 0.8; // 80%
        private final AnypointMQMessage message;

        private final long ttl;
        /**
         * Volatile because the answer callback writes it while the scheduled task and isExpired
         * read it.
         */
        private volatile long lastUpdate;

        InternalPreservedMessage(AnypointMQMessage message, long ttl, long now) {
            this.message = message;
            this.ttl = ttl;
            update(now);
        }

        public void update(long now) {
            this.lastUpdate = now;
        }

        public boolean isAboutToExpire(long now) {
            // The comparison is strict: exactly 80% of the ttl elapsed does not yet count as about
            // to expire.
            return now - this.lastUpdate > this.ttl * MIN_TOLERANCE;
        }

        public boolean isExpired(long now) {
            return now - this.lastUpdate > this.ttl;
        }
    }
}
