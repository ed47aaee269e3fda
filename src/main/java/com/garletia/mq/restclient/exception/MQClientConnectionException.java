/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package com.garletia.mq.restclient.exception;

public class MQClientConnectionException extends RuntimeException {

    public MQClientConnectionException(String msg) {
        super(msg);
    }
}
