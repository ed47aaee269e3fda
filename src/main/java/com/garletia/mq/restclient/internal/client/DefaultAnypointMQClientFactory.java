/*
 * Builds an AnypointMqClient by creating a Grizzly-backed AsyncHttpClient, wrapping it in a
 * DefaultCourierRestClient with the API URL, credentials and user-agent text, and handing that
 * rest client to a DefaultAnypointMqClient. createClient checks the credential type first, because
 * createRestClient casts it to OAuthCredentials.
 */
package com.garletia.mq.restclient.internal.client;

import com.garletia.mq.restclient.api.AnypointMQClientFactory;
import com.garletia.mq.restclient.api.AnypointMqClient;
import com.garletia.mq.restclient.client.mq.domain.CourierAuthenticationCredentials;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.client.mq.CourierRestClient;
import com.garletia.mq.restclient.utils.ClientUtils;
import com.garletia.mq.restclient.client.mq.DefaultCourierRestClient;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;

public class DefaultAnypointMQClientFactory implements AnypointMQClientFactory
{
    @Override
    public AnypointMqClient createClient(String courierApiUrl, CourierAuthenticationCredentials authenticationCredentials, String userAgentInfo)
    {
        // Only OAuthCredentials pass this check, which guards the cast in createRestClient.
        ClientUtils.checkArgument(authenticationCredentials instanceof OAuthCredentials, "Invalid credentials.");

        return new DefaultAnypointMqClient(createRestClient(courierApiUrl, authenticationCredentials, userAgentInfo));
    }

    private CourierRestClient createRestClient(String courierApiUrl, CourierAuthenticationCredentials authenticationCredentials, String userAgentInfo)
    {
        // Certificate checking stays on, so server certificates are not accepted blindly.
        AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder()
                .setAcceptAnyCertificate(false)
                .build();


        // The same config goes to both the provider and the client so they share settings; each
        // call makes a new HTTP client.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(config), config);
        return new DefaultCourierRestClient(asyncHttpClient, courierApiUrl, (OAuthCredentials) authenticationCredentials, userAgentInfo);
    }
}
