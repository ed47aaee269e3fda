package com.garletia.mq.restclient.client.mq.domain;

/**
 * Authentication strategy applied to the Anypoint MQ client
 */
public interface CourierAuthenticationCredentials {
}
