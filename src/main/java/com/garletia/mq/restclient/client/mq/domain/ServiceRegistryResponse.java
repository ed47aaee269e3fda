/*
 * No constructor or setter assigns the field, so getAuthenticationServer returns null unless it is
 * filled by other means.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class ServiceRegistryResponse {
    private AuthenticationServer authenticationServer;

    public AuthenticationServer getAuthenticationServer() {
        return authenticationServer;
    }
}
