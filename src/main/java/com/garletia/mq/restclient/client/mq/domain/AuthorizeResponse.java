package com.garletia.mq.restclient.client.mq.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A response to a successful authorize command.
 */
public class AuthorizeResponse {
    /**
     * Gson fills these fields by reflection from the snake_case JSON keys; a key missing from the
     * response leaves its field null.
     */
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("simple_client")
    private SimpleClient simpleClient;
    @SerializedName("token_type")
    private String tokenType;

    /**
     * @return the OAuth access token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return the SimpleClient information.
     */
    public SimpleClient getSimpleClient() {
        return simpleClient;
    }

    /**
     * @return the token type.
     */
    public String getTokenType() {
        return tokenType;
    }

}
