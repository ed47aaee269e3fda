package com.garletia.mq.restclient.client.authenticationserver;

/**
 * Builds the URLs of the authentication server that the service registry names.
 */
public class AuthenticationServerUrlBuilder {

    private final String baseUrl;

    public AuthenticationServerUrlBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String oauth2TokenUrl() {
        return baseUrl + "/oauth2/token";
    }

    /**
     * The token endpoint for connected apps, used after the classic one answered 422.
     */
    public String connAppOauth2TokenUrl() {
        return baseUrl + "/api/v2/oauth2/token";
    }
}
