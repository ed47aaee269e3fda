package com.garletia.mq.restclient.client.mq.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Holds information about a client.
 */
public class SimpleClient {
    /**
     * The JSON keys orgId and envId differ from the field names; changing a key here breaks
     * parsing.
     */
    @SerializedName("orgId")
    private String organizationId;
    @SerializedName("envId")
    private String environmentId;

    /**
     * @return the organization ID
     */
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * @return the environment ID.
     */
    public String getEnvironmentId() {
        return environmentId;
    }
}
