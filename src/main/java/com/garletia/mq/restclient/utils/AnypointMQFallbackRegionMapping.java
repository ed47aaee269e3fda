package com.garletia.mq.restclient.utils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The pairs of regions that stand in for each other, per deployment environment.
 */
public class AnypointMQFallbackRegionMapping {

  /**
   * The name is the host label after the region one, e.g. "eu1" in mq-eu-central-1.eu1.; prod
   * hosts have no such label.
   */
  public enum DeploymentEnvironment { devx, qax, stgx, prod, eu1, gstg, gov }

  private static final Map<DeploymentEnvironment, Map<String, String>> FALLBACK_REGIONS = new EnumMap<>(DeploymentEnvironment.class);

  static {
    FALLBACK_REGIONS.put(DeploymentEnvironment.prod, pair("us-east-1", "us-east-2"));
    FALLBACK_REGIONS.put(DeploymentEnvironment.eu1, pair("eu-central-1", "eu-west-1"));
  }

  private static Map<String, String> pair(String region, String otherRegion) {
    Map<String, String> regions = new HashMap<>();
    regions.put(region, otherRegion);
    regions.put(otherRegion, region);
    return regions;
  }

  /**
   * @return the region paired with the given one, or null if it has none.
   */
  public static String getFallbackRegion(DeploymentEnvironment deploymentEnvironment, String region) {
    return FALLBACK_REGIONS.getOrDefault(deploymentEnvironment, Collections.emptyMap()).get(region);
  }
}
