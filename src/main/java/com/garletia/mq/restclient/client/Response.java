package com.garletia.mq.restclient.client;

/**
 * An HTTP response, whatever its status code.
 */
public interface Response {

    String getBody();

    boolean isOk();

    String getStatusText();

    int getStatusCode();

    String getHeader(String name);

    boolean isUnauthorized();
}
