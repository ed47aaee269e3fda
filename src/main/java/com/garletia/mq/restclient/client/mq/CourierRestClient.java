/*
 * Declares the broker operations behind a destination: locating it by name, receiving, sending,
 * acking, nacking and changing lock TTLs, plus reading its fallback configuration. Most of the
 * message operations come in a single form and a list form, and each returns an rx Observable. The
 * flag on each call picks the primary or fallback region.
 */
package com.garletia.mq.restclient.client.mq;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.NewTtl;
import com.garletia.mq.restclient.internal.DestinationLocation;

import java.util.List;

import rx.Observable;

/**
 * REST client of the broker. The flag useFallbackDestination (or usedFallbackDestination) sends
 * the call to the destination's fallback region instead of its primary one.
 */
public interface CourierRestClient {

    void init();

    void validate();

    void dispose();

    DestinationLocation getDestinationLocation(String destinationName);

    /**
     * Example passes batch size 10, polling time 2000 and lock TTL 60000.
     */
    Observable<List<AnypointMQMessage>> receive(DestinationLocation destinationLocation, int batchSize, long pollingTime, long lockTtl,
                                                boolean useFallbackDestination, boolean shortPolling, int retryCount);

    /**
     * The result says whether fallback is enabled, and names the linked queue and its region.
     */
    Observable<FallbackConfigResult> getFallbackConfig(DestinationLocation destinationLocation, boolean useFallbackDestination, int retryCount);

    Observable<MessageIdResult> send(DestinationLocation destinationLocation, AnypointMQMessage message, boolean useFallbackDestination, int retryCount);

    /**
     * Gives one MessageIdResult per message, each with its own status.
     */
    Observable<List<MessageIdResult>> send(DestinationLocation destinationLocation, List<AnypointMQMessage> messages, boolean useFallbackDestination, int retryCount);

    /**
     * The flag picks the region in the URL, so it should name the region the message was received
     * from.
     */
    Observable<MessageIdResult> ack(DestinationLocation destinationLocation, Lock lock, boolean usedFallbackDestination);

    Observable<List<MessageIdResult>> ack(DestinationLocation destinationLocation, List<Lock> locks, boolean usedFallbackDestination);

    Observable<MessageIdResult> nack(DestinationLocation destinationLocation, Lock lock, boolean usedFallbackDestination);

    Observable<List<MessageIdResult>> nack(DestinationLocation destinationLocation, List<Lock> locks, boolean usedFallbackDestination);

    Observable<MessageIdResult> modifyTtl(DestinationLocation destinationLocation, NewTtl newTtl, boolean usedFallbackDestination);

    /**
     * Lets several locks be renewed in one request.
     */
    Observable<List<MessageIdResult>> modifyTtl(DestinationLocation destinationLocation, List<NewTtl> newTtls, boolean usedFallbackDestination);
}
