/*
 * Adapts a CourierRestClient to the Destination interface for one destination location. Each send,
 * receive, ack, nack, lock change and fallback fetch passes the stored location and the caller's
 * flags to the client. It then wraps the returned Rx observable in a DefaultCourierObservable,
 * which narrows it to a single value with single(). The fallback fields are per-instance volatile
 * state that other code sets and reads through the getters and setters; this class never reads
 * them itself. The name and the fallback name or region are read from and written to the location
 * object.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.AbstractCourierRestClient;
import com.garletia.mq.restclient.client.mq.CourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.NewTtl;
import com.garletia.mq.restclient.internal.impl.DefaultCourierObservable;
import com.garletia.mq.restclient.internal.impl.LockedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A {@link Destination} that can be used to send and receive messages from a Anypoint MQ queue directly.
 */
public class DefaultDestination implements Destination {

    private final CourierRestClient client;
    /**
     * Stored by reference and never copied, so a fallback name or region set through this
     * destination changes the same location object that any other holder sees.
     */
    private final DestinationLocation destinationLocation;
    /**
     * Fallback state, read and written by FallbackUtils from the caller's and the prefetcher's
     * threads.
     */
    private volatile FallbackConfiguration fallbackConfiguration = FallbackConfiguration.UNKNOWN;
    /**
     * Each field is volatile on its own, so a reader sees the latest write of that field. A flag
     * and its timestamp are written by separate calls, though, so a reader can see one updated
     * before the other.
     */
    private volatile boolean primaryRegionDown;
    private volatile long primaryRegionStatusLastChecked;
    private volatile boolean fallbackHasMessages;
    private volatile long fallbackMessagesLastChecked;

    /**
     * Creates a Destination using the given client and destination.
     *
     * @param client              the HTTP-backed client to hit Anypoint MQ. Cannot be null.
     * @param destinationLocation the location of the target destination (queue). Cannot be null.
     */
    public DefaultDestination(final CourierRestClient client, final DestinationLocation destinationLocation) {
        // No null check is made here; DefaultDestinationLocator checks destinationLocation before
        // it calls this constructor, and client is stored as given.
        this.client = client;
        this.destinationLocation = destinationLocation;
    }

    @Override
    public String getName() {
        return this.destinationLocation.getName();
    }

    @Override
    public String getName(boolean getFallbackName) {
        // true returns the fallback name held in the location; false returns the primary name
        // through getName().
        return getFallbackName ? this.destinationLocation.getFallbackName() : getName();
    }

    @Override
    public void setFallbackName(String fallbackName) {
        this.destinationLocation.setFallbackName(fallbackName);
    }

    @Override
    public void setFallbackRegion(String fallbackRegion) {
        this.destinationLocation.setFallbackRegion(fallbackRegion);
    }

    @Override
    public Optional<String> getFallbackRegion() {
        return this.destinationLocation.getFallbackRegion();
    }

    @Override
    public FallbackConfiguration getFallbackConfiguration() {
        // Starts as UNKNOWN until setFallbackConfiguration is called.
        return fallbackConfiguration;
    }

    @Override
    public void setFallbackConfiguration(FallbackConfiguration newFallbackConfiguration) {
        this.fallbackConfiguration = newFallbackConfiguration;
    }

    @Override
    public boolean getPrimaryRegionDown() {
        return primaryRegionDown;
    }

    @Override
    public void setPrimaryRegionDown(boolean primaryRegionDown) {
        this.primaryRegionDown = primaryRegionDown;
    }

    @Override
    public long getPrimaryRegionStatusLastChecked() {
        return primaryRegionStatusLastChecked;
    }

    @Override
    public void setPrimaryRegionStatusLastChecked(long primaryRegionStatusLastChecked) {
        this.primaryRegionStatusLastChecked = primaryRegionStatusLastChecked;
    }

    @Override
    public boolean getFallbackHasMessages() {
        return fallbackHasMessages;
    }

    @Override
    public void setFallbackHasMessages(boolean fallbackHasMessages) {
        this.fallbackHasMessages = fallbackHasMessages;
    }

    @Override
    public long getFallbackMessagesLastChecked() {
        return fallbackMessagesLastChecked;
    }

    @Override
    public void setFallbackMessagesLastChecked(long fallbackMessagesLastChecked) {
        this.fallbackMessagesLastChecked = fallbackMessagesLastChecked;
    }

    @Override
    public CourierObservable<FallbackConfigResult> fetchFallbackConfiguration(boolean useFallbackDestination, int retryCount) {
        // The retry count goes to the client as given; this class adds no retries of its own.
        return new DefaultCourierObservable<>(this.client.getFallbackConfig(this.destinationLocation, useFallbackDestination, retryCount));
    }

    @Override
    public DefaultCourierObservable<MessageIdResult> send(final AnypointMQMessage message, final boolean useFallbackDestination, final int retryCount) {
        // DefaultCourierObservable applies single(), so the client's observable must emit exactly
        // one MessageIdResult, or subscribers get an error instead.
        return new DefaultCourierObservable<>(this.client.send(this.destinationLocation, message, useFallbackDestination, retryCount));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> send(final List<AnypointMQMessage> messages, final boolean useFallbackDestination, final int retryCount) {
        // The whole batch goes to the client in one call and comes back as one list, so single()
        // sees one item however many messages are sent.
        return new DefaultCourierObservable<>(this.client.send(this.destinationLocation, messages, useFallbackDestination, retryCount));
    }

    @Override
    public DefaultCourierObservable<List<AnypointMQMessage>> receive() {
        // Uses the interface defaults for batch size, polling time and lock TTL. It reads the
        // primary destination without short polling and passes
        // AbstractCourierRestClient.MAX_RETRIES as the retry count.
        return receive(MIN_BATCH_SIZE, DEFAULT_POLLING_TIME, DEFAULT_LOCK_TTL, false, false, AbstractCourierRestClient.MAX_RETRIES);
    }

    @Override
    public DefaultCourierObservable<List<AnypointMQMessage>> receive(final int batchSize, final long pollingTime, final long lockTtl,
                                                                      final boolean useFallbackDestination, final boolean shortPolling, final int retryCount) {
        // All six arguments reach the client unchanged; batch size, polling time and lock TTL are
        // not range-checked here.
        return new DefaultCourierObservable<>(this.client.receive(this.destinationLocation, batchSize, pollingTime, lockTtl, useFallbackDestination, shortPolling, retryCount));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> ack(final List<Lock> locks, final boolean usedFallbackDestination) {
        // Acks the whole list in one client call, with the caller's flag choosing the primary or
        // the fallback destination.
        return new DefaultCourierObservable<>(this.client.ack(this.destinationLocation, locks, usedFallbackDestination));
    }

    @Override
    public CourierObservable<MessageIdResult> ack(Lock lock, boolean usedFallbackDestination) {
        return new DefaultCourierObservable<>(this.client.ack(this.destinationLocation, lock, usedFallbackDestination));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> nack(final List<Lock> locks, final boolean usedFallbackDestination) {
        return new DefaultCourierObservable<>(this.client.nack(this.destinationLocation, locks, usedFallbackDestination));
    }

    @Override
    public CourierObservable<MessageIdResult> nack(Lock lock, boolean usedFallbackDestination) {
        return new DefaultCourierObservable<>(this.client.nack(this.destinationLocation, lock, usedFallbackDestination));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> modifyLockInterval(final List<AnypointMQMessage> messages, final int lockInterval, final boolean usedFallbackDestination) {
        // Builds one NewTtl per message from its message ID and lock ID, all with the same
        // lockInterval. For example, two messages and a lockInterval of 30000 give two entries,
        // each with 30000. An empty list gives an empty request list, which is still passed to the
        // client.
        final List<NewTtl> newTtls = new ArrayList<>();
        for (final AnypointMQMessage message : messages) {
            newTtls.add(new NewTtl(message.getMessageId(), message.getLockId(), lockInterval));
        }

        return new DefaultCourierObservable<>(this.client.modifyTtl(this.destinationLocation, newTtls, usedFallbackDestination));
    }


    @Override
    public DefaultCourierObservable<List<MessageIdResult>> modifyLockInterval(final List<LockedMessage> lockedMessages, final boolean usedFallbackDestination) {
        // Unlike the overload above, each entry takes its interval from its own LockedMessage, so
        // messages (A, 10000) and (B, 60000) give two NewTtl entries with 10000 and 60000.
        final List<NewTtl> newTtls = new ArrayList<>();
        for (final LockedMessage lockedMessage : lockedMessages) {
            newTtls.add(new NewTtl(lockedMessage.getMessage().getMessageId(),
                    lockedMessage.getMessage().getLockId(), lockedMessage.getLockInterval()));
        }

        return new DefaultCourierObservable<>(this.client.modifyTtl(this.destinationLocation, newTtls, usedFallbackDestination));
    }

    @Override
    public AnypointMQMessageBuilder newMessageBuilder() {
        // Returns a fresh builder on each call; the builder takes no arguments, so it is not tied
        // to this destination's location.
        return new AnypointMQMessageBuilder();
    }
}
