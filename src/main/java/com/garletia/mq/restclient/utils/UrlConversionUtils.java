package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.utils.AnypointMQFallbackRegionMapping.DeploymentEnvironment;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the broker URL of one region into the URL of another. Regional hosts start with "mq-"
 * followed by the region, e.g. https://mq-us-east-1.anypoint.garletia.com/api/v1.
 */
public class UrlConversionUtils {

  private static final Pattern REGIONAL_URL = Pattern.compile("^(https?://mq-)([a-z0-9-]+)(\\.[^/]+)(.*)$");

  /**
   * @return the URL in the region paired with the URL's own, or null if there is none.
   */
  public static String getDefaultFallbackRegionUrl(String baseUrl) {
    return getOtherRegionUrl(baseUrl, AnypointMQFallbackRegionMapping::getFallbackRegion);
  }

  /**
   * @return the URL in the service registry's backup region for the URL's own, or null if there is none.
   */
  public static String getServiceRegistryBackupRegionUrl(String baseUrl) {
    // The service registry's regions are written as host labels, e.g. "mq-us-west-2".
    return getOtherRegionUrl(baseUrl, (deploymentEnvironment, region) -> {
      String backupRegion = AnypointMQServiceRegistryUrls.getBackupRegionForPrimary(deploymentEnvironment, "mq-" + region);
      return backupRegion == null ? null : backupRegion.substring("mq-".length());
    });
  }

  private static String getOtherRegionUrl(String baseUrl, BiFunction<DeploymentEnvironment, String, String> otherRegionOf) {
    Matcher matcher = REGIONAL_URL.matcher(baseUrl);
    if (!matcher.matches()) {
      return null;
    }
    String otherRegion = otherRegionOf.apply(getDeploymentEnvironment(matcher.group(3)), matcher.group(2));
    return otherRegion == null ? null : getRegionUrl(baseUrl, otherRegion);
  }

  /**
   * @return the URL with its region replaced by the given one, or null if the URL names no region.
   */
  public static String getRegionUrl(String baseUrl, String region) {
    Matcher matcher = REGIONAL_URL.matcher(baseUrl);
    return matcher.matches() ? matcher.group(1) + region + matcher.group(3) + matcher.group(4) : null;
  }

  private static DeploymentEnvironment getDeploymentEnvironment(String hostAfterRegion) {
    String label = hostAfterRegion.split("\\.")[1];
    return Arrays.stream(DeploymentEnvironment.values()).filter(e -> e.name().equals(label)).findFirst().orElse(DeploymentEnvironment.prod);
  }
}
