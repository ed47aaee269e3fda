/*
 * Adds preserver bookkeeping to a wrapped Destination: each batch returned by receive is
 * registered in the shared MessagePreserver with its lock TTL, and each message is handed out as a
 * PreservedMessage bound to that same preserver. When ack or nack results arrive, only the ids of
 * successful results are removed again. This work runs inside map or doOnNext on the delegate's rx
 * streams, so nothing is recorded or removed until the returned observable is subscribed.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.CourierObservable;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.internal.MessagePreserver;

import java.util.List;
import java.util.stream.Collectors;

import rx.Observable;

public class PreservedMessagesDestination extends AbstractDestinationDelegate
{
    private MessagePreserver preserver;

    public PreservedMessagesDestination(Destination delegate, MessagePreserver preserver)
    {
        super(delegate);
        this.preserver = preserver;
    }

    @Override
    public CourierObservable<List<AnypointMqMessage>> receive()
    {
        // default batch size, polling time and lock TTL
        return receive(1, 0L, 120000L);
    }

    @Override
    public CourierObservable<List<AnypointMqMessage>> receive(int batchSize, long poolingTime, long lockTtl)
    {
        // asObservable needs the delegate to return a DefaultCourierObservable; otherwise its cast
        // throws ClassCastException. For a batch of three messages, preserver.add is called once
        // with the whole list and lockTtl, then three PreservedMessage wrappers replace the
        // originals.
        return new DefaultCourierObservable<>(asObservable(delegate.receive(batchSize, poolingTime, lockTtl))
                .map(batch -> {
                    preserver.add(batch, lockTtl);
                    return batch.stream().map(message -> new PreservedMessage(message, preserver)).collect(Collectors.toList());
                }));
    }

    private <T> Observable<T> asObservable(CourierObservable<T> courierObservable)
    {
        return ((DefaultCourierObservable<T>)courierObservable).getRxObservable();
    }

    @Override
    public CourierObservable<List<MessageIdResult>> ack(List<AnypointMqMessage> messages)
    {
        return removeFromPreserver(delegate.ack(messages));
    }

    @Override
    public CourierObservable<List<MessageIdResult>> nack(List<AnypointMqMessage> messages)
    {
        return removeFromPreserver(delegate.nack(messages));
    }

    @Override
    public CourierObservable<MessageIdResult> ack(AnypointMqMessage message)
    {
        return removeSingleFromPreserver(delegate.ack(message));
    }

    @Override
    public CourierObservable<MessageIdResult> nack(AnypointMqMessage message)
    {
        return removeSingleFromPreserver(delegate.nack(message));
    }

    private DefaultCourierObservable<List<MessageIdResult>> removeFromPreserver(CourierObservable<List<MessageIdResult>> resultsObs)
    {
        return new DefaultCourierObservable<>(asObservable(resultsObs)
                .doOnNext(results -> {
                    // this::removeFromPreserver resolves to the MessageIdResult overload below, so
                    // if one of two results failed, only the successful id is removed.
                    results.forEach(this::removeFromPreserver);
                }));
    }

    private CourierObservable<MessageIdResult> removeSingleFromPreserver(CourierObservable<MessageIdResult> ack)
    {
        return new DefaultCourierObservable<>(asObservable(ack)
                .doOnNext(result -> {
                    removeFromPreserver(result);
                }));
    }

    private void removeFromPreserver(MessageIdResult messageIdResult)
    {
        // A failed result leaves its entry in the preserver.
        if (messageIdResult.isSuccess())
        {
            preserver.remove(messageIdResult.getMessageId());
        }
    }
}
