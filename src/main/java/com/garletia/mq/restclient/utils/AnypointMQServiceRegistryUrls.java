/*
 * Picks a backup region for a deployment environment and a primary region from a fixed table,
 * built once at class load, of up to two candidate regions per environment. The lookup prefers the
 * first listed region and uses the second only when the first is the primary itself.
 */
package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.utils.AnypointMQFallbackRegionMapping.DeploymentEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnypointMQServiceRegistryUrls {
  /**
   * Filled only by the static block below; each list is ordered with the preferred backup first.
   */
  private static final Map<AnypointMQFallbackRegionMapping.DeploymentEnvironment, List<String>> SERVICE_REGISTRY_BACKUP_REGIONS =
      new HashMap<>();

  static {
    List<String> backupRegionsDevx = Arrays.asList("mq-us-east-1", "mq-eu-west-1");
    List<String> backupRegionsQax = Arrays.asList("mq-us-east-1", "mq-eu-west-1");
    List<String> backupRegionsStgx = Arrays.asList("mq-us-west-2", "mq-ap-southeast-2");
    List<String> backupRegionsProd = Arrays.asList("mq-us-west-2", "mq-ap-southeast-2");
    List<String> backupRegionsProdEu = Arrays.asList("mq-eu-west-1", "mq-eu-central-1");
    // With a single entry, the only candidate can also be the primary, and then no backup exists.
    List<String> backupRegionsGstg = Collections.singletonList("mq-us-gov-west-1");
    List<String> backupRegionsGprod = Collections.singletonList("mq-us-gov-west-1");

    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.devx, backupRegionsDevx );
    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.qax, backupRegionsQax );
    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.stgx, backupRegionsStgx );
    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.prod, backupRegionsProd );
    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.eu1, backupRegionsProdEu );
    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.gstg, backupRegionsGstg );
    SERVICE_REGISTRY_BACKUP_REGIONS.put(DeploymentEnvironment.gov, backupRegionsGprod );
  }

  /**
   * Returns the region which is backup for the given region.
   * @param deploymentEnvironment the deployment environment
   * @param primaryRegion the region for which there is a backup
   * @return the name of the backup region for the given primary region, or null if there is none
   */
  public static String getBackupRegionForPrimary(DeploymentEnvironment deploymentEnvironment, String primaryRegion ) {
    // The environment must be one of the seven registered above; otherwise the map gives null and
    // the next line throws NullPointerException.
    final List<String> backupRegions = SERVICE_REGISTRY_BACKUP_REGIONS.get(deploymentEnvironment);
    // Exact, case-sensitive match; a null primaryRegion never matches.
    if(backupRegions.get(0).equals(primaryRegion))
    {
      // For gov with primary "mq-us-gov-west-1" this gives null; for prod with "mq-us-west-2" it
      // gives "mq-ap-southeast-2".
      return backupRegions.size() == 1 ? null : backupRegions.get(1);
    }
    else
    {
      // Any other primary, even one not in the list, gets the first entry; prod with
      // "mq-eu-west-1" gives "mq-us-west-2".
      return backupRegions.get(0);
    }
  }
}
