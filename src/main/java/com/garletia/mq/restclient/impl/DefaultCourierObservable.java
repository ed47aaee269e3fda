/*
 * Wraps an RxJava Observable narrowed by single() to exactly one item. The item can be consumed
 * through observer callbacks, a blocking getValue, or fireAndForget, which subscribes and ignores
 * the outcome.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.CourierObserver;

import rx.Observable;
import rx.Subscriber;

public class DefaultCourierObservable<T> implements CourierObservable<T> {

	private final Observable<T> rxObservable;

	public DefaultCourierObservable() {
		// The cast selects the value constructor, so this form emits a single null.
		this((T) null);
	}

	public DefaultCourierObservable(T value) {
		this(Observable.just(value));
	}

	public DefaultCourierObservable(Observable<T> rxObservable) {
		// single() turns an empty source into a NoSuchElementException and a source with more than
		// one item into an IllegalArgumentException.
		this.rxObservable = rxObservable.single();
	}

	@Override
	public void subscribe(CourierObserver<T> observer) {
		rxObservable.subscribe(new Subscriber<T>() {

			@Override
			public void onCompleted() {
				// no-op
			}

			@Override
			public void onError(Throwable e) {
				observer.onError(e);
			}

			@Override
			public void onNext(T t) {
				observer.onSuccess(t);
			}
		});
	}

	@Override
	public T getValue() {
		// Blocks the calling thread until the value arrives, and rethrows a stream error.
		return rxObservable.toBlocking().first();
	}

	@Override
	public void fireAndForget() {
		rxObservable.subscribe();
	}


}
