/*
 * Client lifecycle contract with init, validate and dispose, plus a factory method for destination
 * locators.
 */
package com.garletia.mq.restclient.api;

import com.garletia.mq.restclient.internal.DestinationLocator;

public interface AnypointMqClient {

    DestinationLocator createDestinationLocator();

    void init();

    void validate();

    void dispose();

}
