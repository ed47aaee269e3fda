/*
 * Wraps another Destination so that receiving takes messages from a Prefetcher and not from the
 * wrapped destination. Every other operation goes unchanged to the delegate: sending, acking,
 * nacking, lock changes and all fallback and region state. Locks on prefetched messages are
 * therefore acked, nacked or extended through the delegate. The wrapper and the wrapped
 * destination share one set of fallback and region status.
 */
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.Prefetcher;

import java.util.List;
import java.util.Optional;

public class PrefetchedDestination implements Destination {

  /**
   * Set once in the constructor; it receives every call except receive.
   */
  private Destination delegate;

  /**
   * The only source of messages for both receive methods, since the delegate's own receive is
   * never called here.
   */
  private Prefetcher prefetcher;

  public PrefetchedDestination(Destination destination, Prefetcher prefetcher) {
    this.delegate = destination;
    this.prefetcher = prefetcher;
  }

  @Override
  public CourierObservable<List<AnypointMQMessage>> receive() {
    // Takes what the prefetcher yields at the moment of the call, converts it with toList() and
    // wraps it in a DefaultCourierObservable. No argument reaches the prefetcher, so batch size
    // and polling follow however it was set up.
    return new DefaultCourierObservable<>(prefetcher.get().toList());
  }

  @Override
  public CourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl, boolean useFallbackDestination, boolean shortPolling, int retryCount) {
    // All six arguments are dropped. A call asking for batch size 10 with useFallbackDestination
    // true gets the same prefetched list as the no-argument receive, and no lock TTL or retry
    // count is applied.
    return receive();
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public String getName(boolean getFallbackName) {
    // The flag is passed through as it is, because this wrapper keeps no name of its own.
    return delegate.getName(getFallbackName);
  }

  @Override
  public void setFallbackName(String fallbackName) {
    delegate.setFallbackName(fallbackName);
  }

  @Override
  public void setFallbackRegion(String fallbackRegion) {
    delegate.setFallbackRegion(fallbackRegion);
  }

  @Override
  public Optional<String> getFallbackRegion() {
    return delegate.getFallbackRegion();
  }

  @Override
  public Destination.FallbackConfiguration getFallbackConfiguration() {
    return delegate.getFallbackConfiguration();
  }

  @Override
  public void setFallbackConfiguration(Destination.FallbackConfiguration newFallbackConfiguration) {
    delegate.setFallbackConfiguration(newFallbackConfiguration);
  }

  @Override
  public boolean getPrimaryRegionDown() {
    return delegate.getPrimaryRegionDown();
  }

  @Override
  public void setPrimaryRegionDown(boolean primaryRegionDown) {
    // Region and fallback status and their check timestamps live only on the delegate, so writes
    // made here and writes made directly on the delegate overwrite each other.
    delegate.setPrimaryRegionDown(primaryRegionDown);
  }

  @Override
  public long getPrimaryRegionStatusLastChecked() {
    return delegate.getPrimaryRegionStatusLastChecked();
  }

  @Override
  public void setPrimaryRegionStatusLastChecked(long primaryRegionStatusLastChecked) {
    delegate.setPrimaryRegionStatusLastChecked(primaryRegionStatusLastChecked);
  }

  @Override
  public boolean getFallbackHasMessages() {
    return delegate.getFallbackHasMessages();
  }

  @Override
  public void setFallbackHasMessages(boolean fallbackHasMessages) {
    delegate.setFallbackHasMessages(fallbackHasMessages);
  }

  @Override
  public long getFallbackMessagesLastChecked() {
    return delegate.getFallbackMessagesLastChecked();
  }

  @Override
  public void setFallbackMessagesLastChecked(long fallbackMessagesLastChecked) {
    delegate.setFallbackMessagesLastChecked(fallbackMessagesLastChecked);
  }

  @Override
  public CourierObservable<FallbackConfigResult> fetchFallbackConfiguration(boolean useFallbackDestination, int retryCount) {
    return delegate.fetchFallbackConfiguration(useFallbackDestination, retryCount);
  }

  @Override
  public CourierObservable<MessageIdResult> send(AnypointMQMessage message, boolean useFallbackDestination, int retryCount) {
    // Sends never touch the prefetcher; the message and the retry count go unchanged to the
    // delegate.
    return delegate.send(message, useFallbackDestination, retryCount);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> send(List<AnypointMQMessage> messages, boolean useFallbackDestination, int retryCount) {
    return delegate.send(messages, useFallbackDestination, retryCount);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> ack(List<Lock> locks, boolean usedFallbackDestination) {
    return delegate.ack(locks, usedFallbackDestination);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> nack(List<Lock> locks, boolean useFallbackDestination) {
    return delegate.nack(locks, useFallbackDestination);
  }

  @Override
  public CourierObservable<MessageIdResult> ack(Lock lock, boolean usedFallbackDestination) {
    return delegate.ack(lock, usedFallbackDestination);
  }

  @Override
  public CourierObservable<MessageIdResult> nack(Lock lock, boolean usedFallbackDestination) {
    return delegate.nack(lock, usedFallbackDestination);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMQMessage> messages, int lockInterval, boolean usedFallbackDestination) {
    // Takes one interval for the whole list, while the overload below reads each message's
    // interval from its LockedMessage.
    return delegate.modifyLockInterval(messages, lockInterval, usedFallbackDestination);
  }

  @Override
  public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages, boolean usedFallbackDestination) {
    return delegate.modifyLockInterval(lockedMessages, usedFallbackDestination);
  }

  @Override
  public AnypointMQMessageBuilder newMessageBuilder() {
    return delegate.newMessageBuilder();
  }
}
