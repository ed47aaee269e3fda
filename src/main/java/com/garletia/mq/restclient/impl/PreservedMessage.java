/*
 * Wraps a received message together with the MessagePreserver that tracks it, passing every
 * accessor straight to the wrapped message. The private removeFromPreserver helper ties the
 * preserver entry to a notification: it drops the message's id when that notification emits, or at
 * once when there is no usable notification.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.CourierObservable;
import com.garletia.mq.restclient.internal.MessagePreserver;

import java.util.Map;

import rx.functions.Action1;

public class PreservedMessage implements AnypointMqMessage
{
    private AnypointMqMessage message;
    private MessagePreserver preserver;

    public PreservedMessage(AnypointMqMessage message, MessagePreserver preserver)
    {
        this.message = message;
        this.preserver = preserver;
    }

    @Override
    public String getId()
    {
        return message.getId();
    }

    @Override
    public String getLockId()
    {
        return message.getLockId();
    }

    @Override
    public byte[] getBody()
    {
        return message.getBody();
    }

    @Override
    public String getBodyAsString()
    {
        return message.getBodyAsString();
    }

    @Override
    public int getDeliveryCount()
    {
        return message.getDeliveryCount();
    }

    @Override
    public Map<String, String> getProperties()
    {
        return message.getProperties();
    }

    @Override
    public Map<String, String> getHeaders()
    {
        return message.getHeaders();
    }
    /**
     * With a DefaultCourierObservable the removal is deferred, since the rx stream is rewrapped
     * with doOnNext, so the id is removed for each emitted item, only once someone subscribes.
     */
    private CourierObservable<Void> removeFromPreserver(CourierObservable<Void> notification)
    {
        if (notification != null && notification instanceof DefaultCourierObservable)
        {
            return new DefaultCourierObservable<>(((DefaultCourierObservable) notification).getRxObservable()
                    .doOnNext(new Action1<Void>()
                    {
                        @Override
                        public void call(Void aVoid)
                        {
                            preserver.remove(message.getId());
                        }
                    }));

        }
        else
        {
            // A null or different kind of notification gives nothing to hook into, so the id is
            // removed immediately and a new no-argument DefaultCourierObservable is returned
            // instead.
            preserver.remove(message.getId());
            return new DefaultCourierObservable<>();
        }
    }
}
