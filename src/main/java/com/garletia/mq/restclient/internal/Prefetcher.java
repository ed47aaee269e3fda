/*
 * Exposes messages as an rx Observable returned by get().
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import rx.Observable;

public interface Prefetcher {
    Observable<AnypointMQMessage> get();
}
