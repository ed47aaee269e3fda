/*
 * Checks that the user agent version from Utils equals the expected literal.
 */
package com.garletia.mq.restclient.internal;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class UtilsTestCase {

  @Test
  public void userAgentVersion() {
    Assert.assertThat(Utils.getUserAgentVersion(), Matchers.is("2.1.1-SNAPSHOT"));
  }

}
