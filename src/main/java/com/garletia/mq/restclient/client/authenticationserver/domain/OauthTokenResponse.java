package com.garletia.mq.restclient.client.authenticationserver.domain;

import com.garletia.mq.restclient.client.mq.domain.AuthorizeResponse;

/**
 * The answer of the OAuth token endpoints, read as an {@link AuthorizeResponse}.
 */
public class OauthTokenResponse extends AuthorizeResponse {
}
