/*
 * Declares what one message-queue destination offers: sending single messages or lists, receiving
 * batches, ack and nack of locks, and changing lock intervals, each answered through a
 * CourierObservable. All of these except receive() take a flag choosing the fallback destination
 * over the primary one, and fetch, send and the full receive also take a retry count. Paired
 * getters and setters keep mutable fallback state: name, region, whether fallback is configured,
 * whether the primary region is down, and whether the fallback has messages.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.internal.impl.LockedMessage;

import java.util.List;
import java.util.Optional;

public interface Destination {

	public static final long DEFAULT_POLLING_TIME = 0;
	public static final long DEFAULT_LOCK_TTL = 120000;
	public static final long MAX_POLLING_TIME = 20000;
	/**
	 * Bounds for the receive batch size. receive() with no arguments uses MIN_BATCH_SIZE together
	 * with DEFAULT_POLLING_TIME and DEFAULT_LOCK_TTL.
	 */
	public static final int MIN_BATCH_SIZE = 1;
	public static final int MAX_BATCH_SIZE = 10;

	/**
	 * Whether the destination has a linked queue in a fallback region; UNKNOWN until the broker
	 * has told.
	 */
	enum FallbackConfiguration { UNKNOWN, CONFIGURED, NOT_CONFIGURED }

	String getName();

	String getName(boolean getFallbackName);

	void setFallbackName(String fallbackName);

	void setFallbackRegion(String fallbackRegion);

	Optional<String> getFallbackRegion();

	FallbackConfiguration getFallbackConfiguration();

	void setFallbackConfiguration(FallbackConfiguration newFallbackConfiguration);

	boolean getPrimaryRegionDown();

	void setPrimaryRegionDown(boolean primaryRegionDown);

	/**
	 * The primary-region-down flag and the fallback-has-messages flag each have their own
	 * last-checked setter, so the two can be updated independently.
	 */
	long getPrimaryRegionStatusLastChecked();

	void setPrimaryRegionStatusLastChecked(long primaryRegionStatusLastChecked);

	boolean getFallbackHasMessages();

	void setFallbackHasMessages(boolean fallbackHasMessages);

	long getFallbackMessagesLastChecked();

	void setFallbackMessagesLastChecked(long fallbackMessagesLastChecked);

	CourierObservable<FallbackConfigResult> fetchFallbackConfiguration(boolean useFallbackDestination, int retryCount);

	CourierObservable<MessageIdResult> send(AnypointMQMessage message, boolean useFallbackDestination, int retryCount);

	CourierObservable<List<MessageIdResult>> send(List<AnypointMQMessage> messages, boolean useFallbackDestination, int retryCount);

	CourierObservable<List<AnypointMQMessage>> receive();

	/**
	 * Implementations shown here do not check the arguments against the MIN and MAX constants.
	 */
	CourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl, boolean useFallbackDestination, boolean shortPolling, int retryCount);

	CourierObservable<List<MessageIdResult>> ack(List<Lock> locks, boolean usedFallbackDestination);

    /**
     * The single-lock forms of ack and nack return one result rather than a list.
     */
    CourierObservable<MessageIdResult> ack(Lock lock, boolean usedFallbackDestination);

	CourierObservable<List<MessageIdResult>> nack(List<Lock> locks, boolean usedFallbackDestination);

    CourierObservable<MessageIdResult> nack(Lock lock, boolean usedFallbackDestination);

	/**
	 * Applies the one lockInterval argument to every message in the list.
	 */
	CourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMQMessage> messages, int lockInterval, boolean usedFallbackDestination);

	/**
	 * Unlike the overload above, this takes no shared interval argument.
	 */
	CourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages, boolean usedFallbackDestination);

    AnypointMQMessageBuilder newMessageBuilder();

}
