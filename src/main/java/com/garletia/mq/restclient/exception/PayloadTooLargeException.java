/*
 * RestException subtype with no state of its own; message, cause and Response go straight to
 * RestException.
 */
package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

public class PayloadTooLargeException extends RestException {

    public PayloadTooLargeException(String message, Throwable cause, Response response) {
        super(message, cause, response);
    }

}
