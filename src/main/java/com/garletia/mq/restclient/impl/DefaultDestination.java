/*
 * Binds a CourierRestClient to one DestinationLocation and turns each operation into the matching
 * client call for that location. Each result is wrapped in a DefaultCourierObservable, so each
 * client call must yield exactly one item, which for batch calls is a whole list. The
 * lock-interval methods first convert messages into NewTtl entries of message id, lock id and
 * interval.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMQMessage;
import com.garletia.mq.restclient.api.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.api.CourierObservable;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.DestinationLocation;
import com.garletia.mq.restclient.api.Lock;
import com.garletia.mq.restclient.api.LockedMessage;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.internal.CourierRestClient;
import com.garletia.mq.restclient.internal.NewTtl;

import java.util.ArrayList;
import java.util.List;

public class DefaultDestination implements Destination {

    private final CourierRestClient client;
    private final DestinationLocation destinationLocation;

    public DefaultDestination(CourierRestClient client, DestinationLocation destinationLocation) {
        this.client = client;
        this.destinationLocation = destinationLocation;
    }

    @Override
    public String getName() {
        return destinationLocation.getName();
    }

    @Override
    public DefaultCourierObservable<MessageIdResult> send(AnypointMQMessage message) {
        return new DefaultCourierObservable<>(this.client.send(destinationLocation, message));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> send(List<AnypointMQMessage> messages) {
        return new DefaultCourierObservable<>(this.client.send(destinationLocation, messages));
    }

    @Override
    public DefaultCourierObservable<List<AnypointMQMessage>> receive() {
        // The batch size, polling time and lock TTL come from constants inherited through the
        // Destination interface.
        return receive(MIN_BATCH_SIZE, DEFAULT_POLLING_TIME, DEFAULT_LOCK_TTL);
    }

    @Override
    public DefaultCourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl) {
        // The three values reach the client unchanged; no range checks happen here.
        return new DefaultCourierObservable<>(this.client.receive(destinationLocation, batchSize, pollingTime, lockTtl));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> ack(List<Lock> locks) {
        return new DefaultCourierObservable<>(client.ack(destinationLocation, locks));
    }

    @Override
    public CourierObservable<MessageIdResult> ack(Lock lock) {
        return new DefaultCourierObservable<>(client.ack(destinationLocation, lock));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> nack(List<Lock> locks) {
        return new DefaultCourierObservable<>(client.nack(destinationLocation, locks));
    }

    @Override
    public CourierObservable<MessageIdResult> nack(Lock lock) {
        return new DefaultCourierObservable<>(client.nack(destinationLocation, lock));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMQMessage> messages, int lockInterval) {
        // Every message gets the same interval; two messages with lockInterval 30000 produce two
        // NewTtl entries, each 30000 with its own message and lock id. An empty list still sends
        // an empty NewTtl list to the client.
        List<NewTtl> newTtls = new ArrayList<>();
        for (AnypointMQMessage message : messages) {
            newTtls.add(new NewTtl(message.getMessageId(), message.getLockId(), lockInterval));
        }
        return new DefaultCourierObservable<>(client.modifyTtl(this.destinationLocation, newTtls));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages) {
        List<NewTtl> newTtls = new ArrayList<>();
        for (LockedMessage lockedMessage : lockedMessages) {
            // Unlike the overload above, each entry takes its own long interval from its
            // LockedMessage.
            newTtls.add(new NewTtl(lockedMessage.getMessage().getMessageId(), lockedMessage.getMessage().getLockId(), lockedMessage.getLockInterval()));
        }
        return new DefaultCourierObservable<>(client.modifyTtl(this.destinationLocation, newTtls));
    }

    @Override
    public AnypointMQMessageBuilder newMessageBuilder() {
        // A fresh builder is returned on each call, and nothing about this destination is set on
        // it.
        return new AnypointMQMessageBuilder();
    }

}
