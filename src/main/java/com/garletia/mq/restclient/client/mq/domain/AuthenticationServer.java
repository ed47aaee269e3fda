/*
 * Holds an authentication server URL; no constructor or setter here assigns it.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class AuthenticationServer {
    private String url;

    public String getUrl() {
        return url;
    }
}
