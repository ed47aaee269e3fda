package com.garletia.mq.restclient.api;

public interface AnypointMqClient {

    /**
     * Destinations are reached only through the locator returned here.
     */
    DestinationLocator createDestinationLocator();

    void init();

    void validate();

    void dispose();

}
