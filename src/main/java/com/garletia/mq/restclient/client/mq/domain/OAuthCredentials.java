package com.garletia.mq.restclient.client.mq.domain;

/**
 * Client id and secret of an OAuth client, exchanged for an access token.
 */
public class OAuthCredentials implements CourierAuthenticationCredentials {
    private final String clientId;
    private final String clientSecret;

    public OAuthCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
