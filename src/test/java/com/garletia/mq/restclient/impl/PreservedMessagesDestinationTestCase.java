/*
 * Runs PreservedMessagesDestination over an in-memory TestDestination and checks that a received
 * message has its lock renewed as simulated time advances, and that renewal stops once the message
 * is acknowledged. The destination, the time supplier and the preserver all share one
 * TestScheduledExecutorService, so advancing time on InvokerTestTimeSupplier is what makes the
 * scheduled renewals run. Each test reads TestDestination's receive and modifyLock counters after
 * each time step.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.internal.DefaultMessagePreserver;
import com.garletia.mq.restclient.internal.InvokerTestTimeSupplier;
import com.garletia.mq.restclient.internal.MessagePreserver;
import com.garletia.mq.restclient.internal.TestDestination;
import com.garletia.mq.restclient.internal.TestMessage;
import com.garletia.mq.restclient.internal.TestScheduledExecutorService;
import com.garletia.mq.restclient.internal.TimeSupplier;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PreservedMessagesDestinationTestCase {

  /**
   * Drives simulated time; every test starts at 0 ms and moves forward only through
   * addMillisecondsRealTime.
   */
  private InvokerTestTimeSupplier timeSupplier;
  private TestDestination testDestination;
  private PreservedMessagesDestination preservedMessagesDestination;

  /**
   * Runs before each test, so every test gets a fresh executor, clock, destination and counters.
   */
  @Before
  public void setup() {
    final int testStartTime = 0;
    TestScheduledExecutorService executorService = new TestScheduledExecutorService();
    timeSupplier = new InvokerTestTimeSupplier(testStartTime, executorService);
    testDestination = new TestDestination(timeSupplier);
    // The preserver gets the raw TestDestination, not the wrapper, so its renewals show up in that
    // destination's modifyLock counter.
    MessagePreserver preserver = createPreserver(testDestination, timeSupplier, executorService);
    preservedMessagesDestination = new PreservedMessagesDestination(testDestination, preserver);
  }

  @Test
  public void receivedMessagesShouldBePreserved() {
    preservedMessagesDestination.send(createTestMessage("0"));
    List<AnypointMqMessage> result = preservedMessagesDestination.receive(1, 0, 10000).getValue();
    Assert.assertThat(result.get(0).getId(), Is.is("id-0"));

    //Initially, no lock modification has been requested.
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(0));

    //After the first interval, modifyLock is called for the first time.
    timeSupplier.addMillisecondsRealTime(8001);
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(1));

    timeSupplier.addMillisecondsRealTime(8500);
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(2));

    //Simulate a couple intervals in succession.
    timeSupplier.addMillisecondsRealTime(17000);
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(4));
  }

  @Test
  public void ackFromDestinationShouldStopPreservation() {
    preservedMessagesDestination.send(createTestMessage("0"));
    List<AnypointMqMessage> result = preservedMessagesDestination.receive(1, 0, 10000).getValue();
    Assert.assertThat(result.get( 0).getId(), Is.is("id-0"));

    // 16501 ms elapsed matches the two renewals seen at that point in
    // receivedMessagesShouldBePreserved.
    timeSupplier.addMillisecondsRealTime(16501);
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(2));

    // The ack goes through the wrapper; the next 17000 ms, which gave two more renewals in the
    // first test, must add none.
    preservedMessagesDestination.ack(result).fireAndForget();

    timeSupplier.addMillisecondsRealTime(17000);
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(2));
  }

  @Test
  public void ackFromMessageShouldStopPreservation() {
    preservedMessagesDestination.send(createTestMessage("0"));
    List<AnypointMqMessage> result = preservedMessagesDestination.receive(1, 0, 10000).getValue();
    Assert.assertThat(result.get( 0).getId(), Is.is("id-0"));

    timeSupplier.addMillisecondsRealTime(16501);
    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(2));

    // This ack goes straight to the underlying TestDestination, bypassing the wrapper's ack.
    testDestination.ack(result.get(0));

    Assert.assertThat(testDestination.getReceiveCount(), Is.is(1));
    Assert.assertThat(testDestination.getModifyLockIntervalCount(), Is.is(2));
  }


  private static AnypointMqMessage createTestMessage(final String id) {
    return new TestMessage("id-" + id, "body-" + id);
  }

  /**
   * Overrides createExecutorService so the preserver schedules its renewals on the test executor
   * that the time supplier was built with, instead of creating its own.
   */
  private MessagePreserver createPreserver(Destination destination, TimeSupplier timeSupplier, final ScheduledExecutorService executorService) {
    return new DefaultMessagePreserver(destination, timeSupplier) {
      @Override
      protected ScheduledExecutorService createExecutorService() {
        return executorService;
      }
    };
  }

}
