/*
 * Builds DestinationLocation objects whose getters read this builder's fields at call time and do
 * not copy them, so a setter called on the builder after build() still shows through in the built
 * location. The fallback name and region are also stored on the builder, but only the built
 * location can write them, so every location built from one builder shares them.
 */
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.internal.DestinationLocation;

import java.util.Optional;

public class DestinationLocationBuilder {

  private String organizationId;
  private String environmentId;
  private String destinationName;
  /**
   * Null until a built location's setFallbackName runs, because the builder has no setter for it.
   */
  private String fallbackDestinationName;
  private String fallbackRegion;

  public DestinationLocationBuilder setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public DestinationLocationBuilder setEnvironmentId(String environmentId) {
    this.environmentId = environmentId;
    return this;
  }

  public DestinationLocationBuilder setName(String destinationName) {
    this.destinationName = destinationName;
    return this;
  }

  public DestinationLocation build() {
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

      @Override
      public void setFallbackName(String selectedFallbackName) {
        fallbackDestinationName = selectedFallbackName;
      }

      @Override
      public String getFallbackName() {
        return fallbackDestinationName;
      }

      @Override
      public void setFallbackRegion(String selectedFallbackRegion) {
        fallbackRegion = selectedFallbackRegion;
      }

      @Override
      public Optional<String> getFallbackRegion() {
        // A region that was never set is still null and comes back as an empty Optional, not as
        // null.
        return Optional.ofNullable(fallbackRegion);
      }
    };
  }
}
