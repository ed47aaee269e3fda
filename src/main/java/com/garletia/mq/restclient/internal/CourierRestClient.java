/*
 * Declares the REST operations against a message destination, each returning an rx Observable:
 * receive a batch, send, ack, nack and change a lock's TTL, most in single and list forms. A
 * DestinationLocation comes from getDestinationLocation and is passed into every operation. init,
 * validate and dispose make up the lifecycle.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.internal.DestinationLocation;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;

import java.util.List;

import rx.Observable;

public interface CourierRestClient {

    Observable<List<AnypointMQMessage>> receive(DestinationLocation location, int maxMessages, long waitTimeInMillis, long lockTtl);

    Observable<MessageIdResult> send(DestinationLocation location, AnypointMQMessage message);

    Observable<List<MessageIdResult>> send(DestinationLocation location, List<AnypointMQMessage> messages);

    Observable<MessageIdResult> ack(DestinationLocation location, Lock lock);

    Observable<List<MessageIdResult>> ack(DestinationLocation location, List<Lock> locks);

    Observable<MessageIdResult> nack(DestinationLocation location, Lock lock);

    Observable<List<MessageIdResult>> nack(DestinationLocation location, List<Lock> locks);

    /**
     * NewTtl carries the message id and lock id of a Lock plus the ttl value to apply.
     */
    Observable<MessageIdResult> modifyTtl(DestinationLocation location, NewTtl newTtl);

    Observable<List<MessageIdResult>> modifyTtl(DestinationLocation location, List<NewTtl> newTtls);

    /**
     * Turns a destination name into the location value that the other operations take.
     */
    DestinationLocation getDestinationLocation(String destination);

    void init();

    void validate();

    void dispose();

}
