/*
 * Creates client objects from an endpoint, credentials and a client name, and the static
 * getDefault returns a new DefaultAnypointMQClientFactory on each call.
 */
package com.garletia.mq.restclient.api;

import com.garletia.mq.restclient.client.mq.domain.CourierAuthenticationCredentials;
import com.garletia.mq.restclient.internal.client.DefaultAnypointMQClientFactory;

public interface AnypointMQClientFactory {

  AnypointMqClient createClient(String amqEndpoint, CourierAuthenticationCredentials authenticationCredentials, String clientName);

  static AnypointMQClientFactory getDefault() {
    return new DefaultAnypointMQClientFactory();
  }
}
