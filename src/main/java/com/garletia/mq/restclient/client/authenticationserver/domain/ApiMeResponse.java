package com.garletia.mq.restclient.client.authenticationserver.domain;

/**
 * The answer of the authentication server's api/me endpoint. The client takes organization and
 * environment from the API URL instead, so no field of it is read.
 */
public class ApiMeResponse {
}
