package com.garletia.mq.restclient.internal;

/**
 * The single result of a broker operation, delivered to observers or read by blocking.
 *
 * @param <T> the type of the result.
 */
public interface CourierObservable<T> {

    void subscribe(CourierObserver<T> courierObserver);

    T getValue();

    /**
     * Runs the operation without waiting for its result.
     */
    void fireAndForget();
}
