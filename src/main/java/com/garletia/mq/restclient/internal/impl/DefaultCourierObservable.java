package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.CourierObserver;
import rx.Observable;
import rx.Subscriber;

/**
 * Default {@link CourierObservable} implementation.
 *
 * @param <T> the type of the result.
 */
public class DefaultCourierObservable<T> implements CourierObservable<T> {

    private final Observable<T> rxObservable;

    /**
     * Creates an instance.
     */
    public DefaultCourierObservable() {
        // Emits a single null, so getValue returns null and subscribers get onSuccess(null).
        this(/*empty value*/(T) null);
    }


    /**
     * Creates an instance.
     */
    public DefaultCourierObservable(T defaultValue) {
        this(Observable.just(defaultValue));
    }


    /**
     * Creates an instance.
     *
     * @param rxObservable the {@link Observable} to back this value.
     */
    public DefaultCourierObservable(Observable<T> rxObservable) {
        // single() makes a source that emits no item, or more than one item, end in onError
        // instead of a value.
        this.rxObservable = rxObservable.single();
    }

    @Override
    public void subscribe(CourierObserver<T> courierObserver) {
        // Every subscribe, getValue and fireAndForget subscribes to the source again.
        this.rxObservable.subscribe(new Subscriber<T>() {
            @Override
            public void onCompleted() {
                // Ignore
            }

            @Override
            public void onError(Throwable t) {
                courierObserver.onError(t);
            }

            @Override
            public void onNext(T t) {
                courierObserver.onSuccess(t);
            }
        });
    }

    @Override
    public T getValue() {
        // Blocks the calling thread until the single value or an error arrives; an error is thrown
        // from here.
        return this.rxObservable.toBlocking().first();
    }

    @Override
    public void fireAndForget() {
        this.rxObservable.subscribe();
    }
}
