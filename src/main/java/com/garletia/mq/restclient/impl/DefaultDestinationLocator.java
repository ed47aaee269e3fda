/*
 * Resolves a name to a DestinationLocation through the client, and wraps a location in a new
 * DefaultDestination that shares the same client.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.DestinationLocation;
import com.garletia.mq.restclient.api.DestinationLocator;
import com.garletia.mq.restclient.internal.CourierRestClient;
import com.garletia.mq.restclient.internal.Utils;

public class DefaultDestinationLocator implements DestinationLocator {

    private final CourierRestClient client;

    public DefaultDestinationLocator(CourierRestClient client) {
        this.client = client;
    }

    @Override
    public Destination getDestination(DestinationLocation destinationLocation) {
        // A null location is rejected here, before any DefaultDestination is built.
        Utils.checkNotNull(destinationLocation, "destinationLocation cannot be null");

        return new DefaultDestination(client, destinationLocation);
    }

    @Override
    public DestinationLocation getDestinationLocation(String destinationName) {
        // A name that is null, empty or only whitespace, such as "  ", is rejected before the
        // client is asked; any other name is passed on untrimmed.
        Utils.checkArgument(null != destinationName && ! destinationName.trim().isEmpty(), "destinationName cannot be null nor empty");

        return client.getDestinationLocation(destinationName);
    }

}
