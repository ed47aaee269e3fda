/*
 * Resolves destination names to locations through the CourierRestClient, and wraps a location in a
 * DefaultDestination bound to that same client.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.utils.ClientUtils;
import com.garletia.mq.restclient.client.mq.CourierRestClient;

/**
 * Default {@link DestinationLocator} implementation.
 */
public class DefaultDestinationLocator implements DestinationLocator {

    private final CourierRestClient client;

    /**
     * Creates an instance.
     *
     * @param client the client used to build and resolve destinations.
     */
    public DefaultDestinationLocator(CourierRestClient client) {
        this.client = client;
    }

    @Override
    public Destination getDestination(DestinationLocation destinationLocation) {
        ClientUtils.checkNotNull(destinationLocation, "destinationLocation cannot be null");
        // Creates a new instance on each call, so two calls for the same location get separate
        // fallback state.
        return new DefaultDestination(client, destinationLocation);
    }

    @Override
    public DestinationLocation getDestinationLocation(String destinationName) {
        // trim() makes a name of only spaces fail the check as well.
        ClientUtils.checkArgument(destinationName != null && !destinationName.trim().isEmpty(),
                "destinationName cannot be null nor empty");
        return this.client.getDestinationLocation(destinationName);
    }
}
