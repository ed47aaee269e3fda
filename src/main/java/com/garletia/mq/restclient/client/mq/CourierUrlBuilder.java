package com.garletia.mq.restclient.client.mq;

import com.garletia.mq.restclient.internal.DestinationLocation;
import com.garletia.mq.restclient.utils.UrlConversionUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the broker URLs of a destination. With useFallbackDestination set they point at the
 * destination's linked queue in the fallback region: the location's fallback region (the default
 * fallback region while it is unknown) and its fallback name (its own name while it is unknown).
 * A base URI that names no region, such as a local broker's, keeps its host.
 */
public class CourierUrlBuilder {

    private final String baseUri;

    public CourierUrlBuilder(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public String serviceRegistryUrl() {
        return baseUri + "/serviceRegistry";
    }

    /**
     * The fallback region is the service registry's backup region of the base URI's.
     *
     * @return null when the fallback region is asked for and there is none.
     */
    public String serviceRegistryUrl(boolean useFallbackRegion) {
        if (!useFallbackRegion) {
            return serviceRegistryUrl();
        }
        String fallbackUri = UrlConversionUtils.getServiceRegistryBackupRegionUrl(baseUri);
        return fallbackUri == null ? null : fallbackUri + "/serviceRegistry";
    }

    public String fallbackConfig(DestinationLocation location, boolean useFallbackDestination) {
        return destination(location, useFallbackDestination);
    }

    public String messages(DestinationLocation location) {
        return messages(location, false);
    }

    public String messages(DestinationLocation location, boolean useFallbackDestination) {
        return destination(location, useFallbackDestination) + "/messages";
    }

    public String message(DestinationLocation location, String messageId) {
        return message(location, messageId, false);
    }

    public String message(DestinationLocation location, String messageId, boolean useFallbackDestination) {
        return messages(location, useFallbackDestination) + "/" + encode(messageId);
    }

    public String lock(DestinationLocation location, String messageId, String lockId) {
        return lock(location, messageId, lockId, false);
    }

    public String lock(DestinationLocation location, String messageId, String lockId, boolean useFallbackDestination) {
        return message(location, messageId, useFallbackDestination) + "/locks/" + encode(lockId);
    }

    public String locks(DestinationLocation location) {
        return locks(location, false);
    }

    public String locks(DestinationLocation location, boolean useFallbackDestination) {
        return messages(location, useFallbackDestination) + "/locks";
    }

    private String destination(DestinationLocation location, boolean useFallbackDestination) {
        String uri = !useFallbackDestination ? null : location.getFallbackRegion()
                .map(region -> UrlConversionUtils.getRegionUrl(baseUri, region))
                .orElseGet(() -> UrlConversionUtils.getDefaultFallbackRegionUrl(baseUri));
        String name = useFallbackDestination && location.getFallbackName() != null ? location.getFallbackName() : location.getName();
        return (uri != null ? uri : baseUri) + "/organizations/" + location.getOrganizationId() + "/environments/" + location.getEnvironmentId() + "/destinations/" + name;
    }

    /**
     * Ids may hold any character, so they are escaped as one path segment ("/" becomes "%2F").
     */
    private static String encode(String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
