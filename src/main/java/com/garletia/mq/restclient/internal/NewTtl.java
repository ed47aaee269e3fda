/*
 * Adds a ttl value to a Lock's message id and lock id, as input for CourierRestClient.modifyTtl.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.Lock;

public class NewTtl extends Lock {
    private final long ttl;

    public NewTtl(String messageId, String lockId, long ttl) {
        super(messageId, lockId);
        this.ttl = ttl;
    }

    public long getTtl(){
        return ttl;
    }
}
