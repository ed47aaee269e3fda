package com.garletia.mq.restclient.internal;

import java.util.Optional;

/**
 * Where a destination lives: organization, environment and name, plus the name and region of its
 * linked queue in the fallback region once they are known.
 */
public interface DestinationLocation {

    String getOrganizationId();

    String getEnvironmentId();

    String getName();

    void setFallbackName(String fallbackName);

    String getFallbackName();

    void setFallbackRegion(String fallbackRegion);

    Optional<String> getFallbackRegion();
}
