package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMqClient;
import com.garletia.mq.restclient.api.AnypointMqClientFactory;
import com.garletia.mq.restclient.api.CourierAuthenticationCredentials;
import com.garletia.mq.restclient.internal.CourierRestClient;
import com.garletia.mq.restclient.internal.Utils;
import com.garletia.mq.restclient.internal.ahc.DefaultCourierRestClient;
import com.garletia.mq.restclient.internal.client.DefaultAnypointMqClient;

/**
 * Default implementation of the {@code AnypointMqClientFactory} interface.
 */
public class DefaultAnypointMqClientFactory implements AnypointMqClientFactory
{
    /**
     * Creates new instance of the AnypointMqClient with default user agent value.
     *
     * @param courierApiUrl -- URL of the Courier instance.
     * @param authenticationCredentials -- credentials used for client identification/authentication at Courier.
     * 
     * @return new instance of AnypointMqClient, never is {@code null}.
     */
    @Override
    public AnypointMqClient createClient(String courierApiUrl, CourierAuthenticationCredentials authenticationCredentials)
    {
        // A null user agent means the default. It reaches the rest client unchanged.
        return createClient(courierApiUrl, authenticationCredentials, null);
    }

    /**
     * Creates new instance of the AnypointMqClient.
     *
     * @param courierApiUrl -- URL of the Courier instance.
     * @param authenticationCredentials -- credentials used for client identification/authentication at Courier.
     * @param userAgentInfo -- specific user agent to be set for communication with the service.
     *
     * @return new instance of AnypointMqClient, never is {@code null}.
     */
    @Override
    public AnypointMqClient createClient(String courierApiUrl, CourierAuthenticationCredentials authenticationCredentials, String userAgentInfo)
    {
        // Only OAuthCredentials are accepted. Anything else, including null (instanceof is false),
        // is rejected here before the cast in createRestClient.
        Utils.checkArgument(authenticationCredentials instanceof OAuthCredentials, "Invalid credentials.");
        return new DefaultAnypointMqClient(createRestClient(courierApiUrl, authenticationCredentials, userAgentInfo));
    }

    private CourierRestClient createRestClient(String courierApiUrl, CourierAuthenticationCredentials authenticationCredentials, String userAgentInfo)
    {
        // This cast cannot fail only because createClient checks the type first. Any new caller
        // must keep that check ahead of it.
        return new DefaultCourierRestClient(courierApiUrl, (OAuthCredentials)authenticationCredentials, userAgentInfo);
    }
}
