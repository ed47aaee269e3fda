package com.garletia.mq.restclient.utils;

/**
 * Switches, read from system properties on every call, that make the client fail its publish or
 * consume calls to one region on purpose, so that the cross-region fallback can be tried.
 */
public class FallbackSystemProperties {

    public static boolean getMockPublishToPrimaryFailureMunit() {
        return Boolean.getBoolean("mockPublishToPrimaryFailureMunit");
    }

    public static boolean getMockPublishToFallbackFailureMunit() {
        return Boolean.getBoolean("mockPublishToFallbackFailureMunit");
    }

    public static boolean getMockConsumeFromPrimaryFailureMunit() {
        return Boolean.getBoolean("mockConsumeFromPrimaryFailureMunit");
    }

    public static boolean getMockConsumeFromFallbackFailureMunit() {
        return Boolean.getBoolean("mockConsumeFromFallbackFailureMunit");
    }
}
