package com.garletia.mq.restclient.internal;

/**
 * Builds a new {@link DestinationLocation}.
 */
public class DestinationLocationBuilder {
    private String organizationId;
    private String environmentId;
    private String destinationName;

    /**
     * Sets the organization ID.
     *
     * @param organizationId the organization ID.
     * @return this.
     */
    public DestinationLocationBuilder setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
        return this;
    }

    /**
     * Sets the environment ID.
     *
     * @param environmentId the environment ID.
     * @return this.
     */
    public DestinationLocationBuilder setEnvironmentId(String environmentId) {
        this.environmentId = environmentId;
        return this;
    }

    /**
     * Sets the Destination name.
     *
     * @param destinationName the name of the queue.
     * @return this.
     */
    public DestinationLocationBuilder setName(String destinationName) {
        this.destinationName = destinationName;
        return this;
    }

    public DestinationLocation build() {
        // The returned location reads this builder's fields on each call, so setters called after
        // build() also change locations already built. No field is checked, and unset values come
        // back as null.
        return new DestinationLocation() {

            @Override
            public String getOrganizationId() {
                return organizationId;
            }

            @Override
            public String getEnvironmentId() {
                return environmentId;
            }

            @Override
            public String getName() {
                return destinationName;
            }
        };
    }
}
