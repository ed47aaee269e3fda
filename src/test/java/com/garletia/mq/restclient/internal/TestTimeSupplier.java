/*
 * A manual clock for tests: get keeps returning the same value until addMilliseconds moves it
 * forward.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.internal.impl.TimeSupplier;
import com.garletia.mq.restclient.utils.ClientUtils;

public class TestTimeSupplier extends TimeSupplier {

  private long now;

  public TestTimeSupplier(long now) {
    this.now = now;
  }

  @Override
  public long get() {
    return now;
  }

  public void addMilliseconds(long milliseconds) {
    // Only non-negative steps pass the argument check.
    ClientUtils.checkArgument(milliseconds >= 0, "Hey, you're not Emmett Brown!");
    this.now += milliseconds;
  }
}
