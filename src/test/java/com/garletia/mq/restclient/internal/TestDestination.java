/*
 * An in-memory Destination for tests: sends put messages into a concurrent queue and report their
 * results at once, and receives poll that queue on a four-thread pool. Each receive hands back an
 * Observable. On every subscription it submits one task that takes up to batchSize messages, or
 * sleeps pollingTime when the queue is empty. It then records the receive count and the time from
 * the TimeSupplier before emitting the list and completing. Acks and nacks always report success
 * and leave the queue alone, while lock-interval changes are counted per call and per message id
 * so tests can read them through the getters.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.AnypointMqMessageBuilder;
import com.garletia.mq.restclient.api.CourierObservable;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.LockedMessage;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.impl.DefaultCourierObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscriber;

public class TestDestination implements Destination {

  private static final String DEFAULT_NAME = "Test Destination";

  private final String name;
  private final Queue<AnypointMqMessage> queue;
  private final TimeSupplier timeSupplier;
  
  /**
   * Written on pool threads and read by the test thread, so volatile makes the latest count
   * visible.
   */
  private volatile int receiveCount;
  /**
   * Stays -1 until the first receive task finishes.
   */
  private volatile long lastReceiveTime;
  /**
   * Goes up once per modifyLockInterval call, however many messages the call carries.
   */
  private int modifyLockIntervalCount;
  /**
   * Maps a message id to how many modifyLockInterval calls included it.
   */
  private Map<String, Integer> modifyLockIntervalCountPerMessage;
  private ExecutorService executorService;
  
  public TestDestination(TimeSupplier timeSupplier) {
    this(DEFAULT_NAME, timeSupplier);
  }
  
  public TestDestination(String name, TimeSupplier timeSupplier) {
    this.name = name;
    // Sends on the caller's thread and receives on pool threads share it.
    this.queue = new ConcurrentLinkedQueue<>();
    this.timeSupplier = timeSupplier;
    this.lastReceiveTime = -1;
    this.modifyLockIntervalCountPerMessage = new HashMap<>();
    // Idle pool threads end, as nothing shuts the pool down.
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
    executor.allowCoreThreadTimeOut(true);
    this.executorService = executor;
  }
  
  public int getReceiveCount() {
    return receiveCount;
  }
  
  public long getLastReceiveTime() {
    return lastReceiveTime;
  }
  
  public int getModifyLockIntervalCount() {
    return modifyLockIntervalCount;
  }
  
  /**
   * An id never passed to modifyLockInterval reports 0.
   */
  public int getModifyLockIntervalCount(String messageId) {
    Integer count = modifyLockIntervalCountPerMessage.get(messageId);
    return count != null ? count : 0;
  }
  
  @Override
  public String getName() {
    return name;
  }

  @Override
  public CourierObservable<MessageIdResult> send(AnypointMqMessage message) {
    // The message is queued here, when send is called, not when the returned observable is
    // subscribed.
    return new DefaultCourierObservable(addToQueue(message));
  }

  private MessageIdResult addToQueue(AnypointMqMessage message) {
    // The unbounded queue accepts every offered message, so each send reports success.
    return queue.offer(message)
        ? createSuccessfulMessageIdResult(message)
        : createErrorlMessageIdResult(message);
  }
  
  @Override
  public CourierObservable<List<MessageIdResult>> send(List<AnypointMqMessage> messages) {
    // Each message is queued in list order, and each gets one result in the same position.
    List<MessageIdResult> results = new ArrayList<>();
    for (AnypointMqMessage message : messages) {
      results.add(addToQueue(message));
    }
    return new DefaultCourierObservable(results);
  }

  @Override
  public CourierObservable<List<AnypointMqMessage>> receive() {
    // Takes at most one message and does not wait when the queue is empty.
    return receive(1, 0, 0);
  }
  
  @Override
  public CourierObservable<List<AnypointMqMessage>> receive(int batchSize, long pollingTime, long lockTtl) {
    Observable<List<AnypointMqMessage>> objectObservable =
        Observable.create((Subscriber<? super List<AnypointMqMessage>> subscriber) -> {
          executorService.submit(() -> {
              List<AnypointMqMessage> result = new ArrayList<>();
              if (!queue.isEmpty()) {
                // Another receive may take the last message first, so poll decides.
                AnypointMqMessage message;
                // With batchSize 3 and two queued messages, the third poll returns null and the
                // list holds two.
                for (int i = 0; i < batchSize && (message = queue.poll()) != null; i++) {
                  result.add(message);
                }
              } else {
                try {
                  // An empty queue yields an empty list, but only after waiting pollingTime
                  // milliseconds.
                  Thread.sleep(pollingTime);
                } catch (InterruptedException e) {}
              }
              // Inside the lambda this is the destination, so the count and its time change
              // together under one lock; empty receives are counted too.
              synchronized (this) {
                receiveCount++;
                lastReceiveTime = timeSupplier.get();
              }
              // Emission happens on the pool thread, so subscribers must not expect the caller's
              // thread.
              subscriber.onNext(result);
              subscriber.onCompleted();
            });
          });
    return new DefaultCourierObservable(objectObservable);
  }

  /**
   * One success result per message, in list order.
   */
  private CourierObservable<List<MessageIdResult>> createSuccessResults(List<AnypointMqMessage> messages) {
    List<MessageIdResult> results = messages
        .stream()
        .map(message -> createSuccessfulMessageIdResult(message))
        .collect(Collectors.toList());
    return new DefaultCourierObservable(results);
  }
  
  private CourierObservable<MessageIdResult> createSuccessResults(AnypointMqMessage message) {
    return new DefaultCourierObservable(createSuccessfulMessageIdResult(message));
  }
  
  @Override
  public CourierObservable<List<MessageIdResult>> ack(List<AnypointMqMessage> messages) {
    // Received messages were already polled off the queue, so ack removes nothing.
    return createSuccessResults(messages);
  }
  
  @Override
  public CourierObservable<MessageIdResult> ack(AnypointMqMessage message) {
    return createSuccessResults(message);
  }
  
  @Override
  public CourierObservable<List<MessageIdResult>> nack(List<AnypointMqMessage> messages) {
    return createSuccessResults(messages);
  }
  
  @Override
  public CourierObservable<MessageIdResult> nack(AnypointMqMessage message) {
    return createSuccessResults(message);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> modifyLockInterval(
      List<AnypointMqMessage> messages, int lockInterval) {
   modifyLockIntervalCount++;
   for (AnypointMqMessage message : messages) {
     Integer count = modifyLockIntervalCountPerMessage.get(message.getId());
     // The first call for an id stores 1, and later calls add 1; a call with ids a and b adds 1 to
     // the total and 1 to each.
     count = count == null ? 1 : count + 1;
     modifyLockIntervalCountPerMessage.put(message.getId(), count);
   }
    return createSuccessResults(messages);
  }
  
  @Override
  public CourierObservable<List<MessageIdResult>> modifyLockInterval(
      List<LockedMessage> lockedMessages) {
    // Counts by the wrapped message's id and returns results for the unwrapped messages.
    modifyLockIntervalCount++;
    List<AnypointMqMessage> messages = new ArrayList<>();
    for (LockedMessage lockedMessage : lockedMessages) {
      Integer count = modifyLockIntervalCountPerMessage.get(lockedMessage.getMessage().getId());
      count = count == null ? 1 : count + 1;
      modifyLockIntervalCountPerMessage.put(lockedMessage.getMessage().getId(), count);
      messages.add(lockedMessage.getMessage());
    }
    return createSuccessResults(messages);
  }

  @Override
  public AnypointMqMessageBuilder newMessageBuilder() {
    return null;
  }
  
  private MessageIdResult createSuccessfulMessageIdResult(AnypointMqMessage message) {
    // Only the id comes from the message; the status strings are fixed.
    return new DefaultMessageIdResult(message.getId(), "successful", "");
  }

  private MessageIdResult createErrorlMessageIdResult(AnypointMqMessage message) {
    return new DefaultMessageIdResult(message.getId(), "ERROR", "");
  }
}
