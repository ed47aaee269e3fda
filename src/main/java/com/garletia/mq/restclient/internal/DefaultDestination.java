package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.CourierRestClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.NewTtl;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Destination} that can be used to send and receive messages from a Anypoint MQ queue directly.
 */
public class DefaultDestination implements Destination {

    /**
     * No null checks here; DefaultDestinationLocator checks the location before it builds one.
     */
    private final CourierRestClient client;
    private final DestinationLocation destinationLocation;

    /**
     * Creates a Destination using the given client and destination.
     *
     * @param client              the HTTP-backed client to hit Anypoint MQ. Cannot be null.
     * @param destinationLocation the location of the target destination (queue). Cannot be null.
     */
    public DefaultDestination(final CourierRestClient client, final DestinationLocation destinationLocation) {
        this.client = client;
        this.destinationLocation = destinationLocation;
    }

    @Override
    public String getName() {
        return this.destinationLocation.getName();
    }

    @Override
    public DefaultCourierObservable<MessageIdResult> send(final AnypointMQMessage message) {
        return new DefaultCourierObservable<>(this.client.send(this.destinationLocation, message));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> send(final List<AnypointMQMessage> messages) {
        return new DefaultCourierObservable<>(this.client.send(this.destinationLocation, messages));
    }

    @Override
    public DefaultCourierObservable<List<AnypointMQMessage>> receive() {
        // Defaults: one message per call, polling time 0 and a lock TTL of 120000, in the units
        // the client expects.
        return receive(1, 0, 120_000);
    }

    @Override
    public DefaultCourierObservable<List<AnypointMQMessage>> receive(final int batchSize, final long pollingTime, final long lockTtl) {
        // Arguments go to the client unchanged; no range checks happen here.
        return new DefaultCourierObservable<>(this.client.receive(this.destinationLocation, batchSize, pollingTime, lockTtl));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> ack(final List<Lock> locks) {
        return new DefaultCourierObservable<>(this.client.ack(this.destinationLocation, locks));
    }

    @Override
    public CourierObservable<MessageIdResult> ack(Lock lock) {
        return new DefaultCourierObservable<>(this.client.ack(this.destinationLocation, lock));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> nack(final List<Lock> locks) {
        return new DefaultCourierObservable<>(this.client.nack(this.destinationLocation, locks));
    }

    @Override
    public CourierObservable<MessageIdResult> nack(Lock lock) {
        return new DefaultCourierObservable<>(this.client.nack(this.destinationLocation, lock));
    }

    @Override
    public DefaultCourierObservable<List<MessageIdResult>> modifyLockInterval(final List<AnypointMQMessage> messages, final int lockInterval) {
        // Every message gets the same lockInterval, while its message ID and lock ID come from the
        // message itself. An empty list still makes one modifyTtl call with no entries.
        final List<NewTtl> newTtls = new ArrayList<>();
        for (final AnypointMQMessage message : messages) {
            newTtls.add(new NewTtl(message.getMessageId(), message.getLockId(), lockInterval));
        }

        return new DefaultCourierObservable<>(this.client.modifyTtl(this.destinationLocation, newTtls));
    }


    @Override
    public DefaultCourierObservable<List<MessageIdResult>> modifyLockInterval(final List<LockedMessage> lockedMessages) {
        // Unlike the overload above, each entry carries its own lock interval, which
        // DefaultMessagePreserver sets from the message's TTL.
        final List<NewTtl> newTtls = new ArrayList<>();
        for (final LockedMessage lockedMessage : lockedMessages) {
            newTtls.add(new NewTtl(lockedMessage.getMessage().getMessageId(),
                    lockedMessage.getMessage().getLockId(), lockedMessage.getLockInterval()));
        }

        return new DefaultCourierObservable<>(this.client.modifyTtl(this.destinationLocation, newTtls));
    }

    @Override
    public AnypointMQMessageBuilder newMessageBuilder() {
        return new AnypointMQMessageBuilder();
    }
}
