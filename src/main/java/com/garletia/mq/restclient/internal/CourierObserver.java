package com.garletia.mq.restclient.internal;

/**
 * Receives the outcome of a {@link CourierObservable}.
 *
 * @param <T> the type of the result.
 */
public interface CourierObserver<T> {

    void onSuccess(T result);

    void onError(Throwable e);
}
