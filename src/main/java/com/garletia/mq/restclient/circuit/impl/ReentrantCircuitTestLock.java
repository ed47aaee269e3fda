package com.garletia.mq.restclient.circuit.impl;

import com.garletia.mq.restclient.circuit.CircuitTestingLock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One caller at a time holds the lock. Other callers can wait on the latch until it is released.
 */
public class ReentrantCircuitTestLock implements CircuitTestingLock {

  private final AtomicBoolean isLocked = new AtomicBoolean(false);
  private CountDownLatch latch;

  @Override
  public synchronized boolean acquire() {
    if (isLocked.compareAndSet(false, true)) {
      // A fresh latch for each acquisition, so waiters from a previous holder are not reused.
      latch = new CountDownLatch(1);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean await(int circuitLockTTL) throws InterruptedException {
    CountDownLatch current;
    // Read together with the flag under the lock that acquire and release hold, so a held lock
    // always comes with its latch. The wait itself runs outside that lock.
    synchronized (this) {
      current = isLocked.get() ? latch : null;
    }
    if (current != null) {
      // Returns true if released within the TTL in milliseconds, false on timeout.
      return current.await(circuitLockTTL, TimeUnit.MILLISECONDS);
    }

    return true;
  }

  @Override
  public synchronized boolean release() {
    if (isLocked.compareAndSet(true, false)) {
      // Counting down wakes every thread waiting on this acquisition.
      latch.countDown();
      latch = null;
      return true;
    } else {
      return false;
    }
  }

}
