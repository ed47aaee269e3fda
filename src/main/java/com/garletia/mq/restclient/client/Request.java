package com.garletia.mq.restclient.client;

/**
 * An HTTP request built by a {@link RequestBuilder}.
 */
public interface Request {

    RequestBuilder.Method getMethod();

    String getUrl();
}
