/*
 * Retries an assertion block every tryDelay ms until it passes or timeout ms have gone by, then
 * fails with the last error.
 */
package com.garletia.mq.restclient.internal;

import org.junit.Assert;

class TestUtils {

  private TestUtils() {}
  
  public static void probe(long timeout, long tryDelay, Runnable assertions) {
    long startTime = System.currentTimeMillis();
    String lastError = null;
    // With timeout 1000 and tryDelay 100 there are about ten tries; a timeout of 0 or less runs
    // nothing and fails with a null message.
    while ((System.currentTimeMillis() - startTime) < timeout) {
      try {
        assertions.run();
        return;
      } catch (Throwable e) {
        // Catching Throwable includes JUnit's AssertionError, so failed asserts are retried.
        lastError = e.getMessage();
        try {
          Thread.sleep(tryDelay);
        } catch (InterruptedException e1) {
          throw new IllegalStateException("Unexpected interrupt", e1);
        }
      }
    }
    Assert.fail("Timeout - Condition not met: " + lastError);
  }
  
  
}
