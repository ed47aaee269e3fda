/*
 * Adapts a CourierRestClient to the AnypointMqClient interface by forwarding init, validate and
 * dispose to it unchanged, and by creating a new DefaultDestinationLocator on each
 * createDestinationLocator call.
 */
package com.garletia.mq.restclient.internal.client;

import com.garletia.mq.restclient.api.AnypointMqClient;
import com.garletia.mq.restclient.internal.DestinationLocator;
import com.garletia.mq.restclient.client.mq.CourierRestClient;
import com.garletia.mq.restclient.internal.DefaultDestinationLocator;

public class DefaultAnypointMqClient implements AnypointMqClient
{
    /**
     * This single rest client is shared by the lifecycle calls and by every locator this instance
     * creates.
     */
    private final CourierRestClient restClient;

    public DefaultAnypointMqClient(CourierRestClient restClient)
    {
        this.restClient = restClient;
    }

    @Override
    public DestinationLocator createDestinationLocator()
    {
        return new DefaultDestinationLocator(restClient);
    }

    @Override
    public void init()
    {
        restClient.init();
    }

    @Override
    public void validate()
    {
        restClient.validate();
    }

    @Override
    public void dispose()
    {
        restClient.dispose();
    }
}
