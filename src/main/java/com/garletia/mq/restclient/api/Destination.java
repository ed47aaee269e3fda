package com.garletia.mq.restclient.api;

import java.util.List;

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

	String getName();

	CourierObservable<MessageIdResult> send(AnypointMQMessage message);

	CourierObservable<List<MessageIdResult>> send(List<AnypointMQMessage> messages);

	CourierObservable<List<AnypointMQMessage>> receive();

	/**
	 * Implementations shown here do not check the arguments against the MIN and MAX constants.
	 */
	CourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl);

	CourierObservable<List<MessageIdResult>> ack(List<Lock> locks);

    CourierObservable<MessageIdResult> ack(Lock lock);

	CourierObservable<List<MessageIdResult>> nack(List<Lock> locks);

    CourierObservable<MessageIdResult> nack(Lock lock);

	CourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMQMessage> messages, int lockInterval);

	CourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages);

    AnypointMQMessageBuilder newMessageBuilder();

}
