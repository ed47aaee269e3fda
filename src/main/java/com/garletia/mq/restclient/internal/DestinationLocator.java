/*
 * Contract for resolving a name to a DestinationLocation and a location to a Destination.
 */
package com.garletia.mq.restclient.internal;

public interface DestinationLocator {

    Destination getDestination(DestinationLocation destinationLocation);

    DestinationLocation getDestinationLocation(String name);

}
