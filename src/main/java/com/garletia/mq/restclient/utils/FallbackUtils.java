package com.garletia.mq.restclient.utils;

import static com.garletia.mq.restclient.client.mq.AbstractCourierRestClient.MAX_RETRIES;

import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageErrorResult;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.Destination.FallbackConfiguration;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routing rules between a destination's primary region and its linked queue in the fallback
 * region. They read and write the fallback state the destination holds. A region that answers with
 * a 4xx status is up; one that answers 5xx, or not at all, is down.
 */
public class FallbackUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FallbackUtils.class);

    /**
     * Asks the broker whether the destination has a fallback queue, while that is still UNKNOWN.
     * A primary region that is down (5xx or no answer) sends the question to the fallback region;
     * 401 and 429 leave the state UNKNOWN, to be asked again later.
     */
    public static void fetchFallbackConfigurationFromBackend(Destination destination, boolean useFallbackDestination) {
        if (destination.getFallbackConfiguration() != FallbackConfiguration.UNKNOWN) {
            return;
        }
        destination.fetchFallbackConfiguration(useFallbackDestination, 0).subscribe(new CourierObserver<FallbackConfigResult>() {
            @Override
            public void onSuccess(FallbackConfigResult result) {
                boolean enabled = Boolean.TRUE.equals(result.getIsFallbackEnabled());
                // Asked in the fallback region, the linked queue is the primary one.
                if (enabled && !useFallbackDestination) {
                    destination.setFallbackName(result.getLinkedQueueName());
                    destination.setFallbackRegion(result.getLinkedQueueRegion());
                }
                destination.setFallbackConfiguration(enabled ? FallbackConfiguration.CONFIGURED : FallbackConfiguration.NOT_CONFIGURED);
            }

            @Override
            public void onError(Throwable e) {
                int statusCode = getStatusCode(e);
                if (isRegionDown(statusCode)) {
                    if (!useFallbackDestination) {
                        fetchFallbackConfigurationFromBackend(destination, true);
                    }
                } else if (statusCode != 401 && statusCode != 429) {
                    LOGGER.debug("Destination {} has no fallback configuration: {}", destination.getName(), MessageUtils.getCompleteMessage(e));
                    destination.setFallbackConfiguration(FallbackConfiguration.NOT_CONFIGURED);
                }
            }
        });
    }

    /**
     * Publishes to the fallback region only while the primary one is down, except once every
     * primaryRegionCheckInterval ms, when the primary is tried again without retries.
     */
    public static PublishMessageConfiguration determinePublishMessageConfiguration(Destination destination, int primaryRegionCheckInterval,
                                                                                   boolean fallbackFeatureEnabled) {
        if (!isFallbackConfigured(destination, fallbackFeatureEnabled) || !destination.getPrimaryRegionDown()) {
            return new PublishMessageConfiguration(false, MAX_RETRIES);
        }
        if (isTimeToCheckPrimaryRegion(destination, primaryRegionCheckInterval)) {
            return new PublishMessageConfiguration(false, 0);
        }
        return new PublishMessageConfiguration(true, MAX_RETRIES);
    }

    /**
     * A failed publish to the primary region is sent on to the fallback one when the primary is down
     * and the destination has a fallback queue.
     */
    public static PublishMessageErrorResult determinePublishNextStepsOnError(String errorMessage, Throwable e, Destination destination,
                                                                           boolean usedFallbackDestination) {
        if (usedFallbackDestination) {
            if (e instanceof ResourceNotFoundException) {
                return new PublishMessageErrorResult(false, "The fallback destination is not configured for " + destination.getName() + ": " + errorMessage);
            }
            return new PublishMessageErrorResult(false, errorMessage);
        }
        if (!isRegionDown(getStatusCode(e))) {
            markPrimaryRegionUp(destination);
            return new PublishMessageErrorResult(false, errorMessage);
        }
        markPrimaryRegionDown(destination);
        return new PublishMessageErrorResult(destination.getFallbackConfiguration() == FallbackConfiguration.CONFIGURED, errorMessage);
    }

    /**
     * Receives from the fallback region while it holds messages or the primary region is down, and
     * short-polls it once every fallbackMessagesCheckInterval ms to see whether messages came in.
     */
    public static ReceiveMessageConfiguration determineReceiveMessageConfiguration(Destination destination, int primaryRegionCheckInterval,
                                                                                   int fallbackMessagesCheckInterval, boolean fallbackFeatureEnabled) {
        if (!isFallbackConfigured(destination, fallbackFeatureEnabled)) {
            return new ReceiveMessageConfiguration(false, false, MAX_RETRIES);
        }
        if (destination.getFallbackHasMessages()) {
            return new ReceiveMessageConfiguration(true, false, MAX_RETRIES);
        }
        if (System.currentTimeMillis() - destination.getFallbackMessagesLastChecked() > fallbackMessagesCheckInterval) {
            return new ReceiveMessageConfiguration(true, true, 0);
        }
        if (destination.getPrimaryRegionDown()) {
            return isTimeToCheckPrimaryRegion(destination, primaryRegionCheckInterval)
                    ? new ReceiveMessageConfiguration(false, false, 0)
                    : new ReceiveMessageConfiguration(true, false, MAX_RETRIES);
        }
        return new ReceiveMessageConfiguration(false, false, MAX_RETRIES);
    }

    /**
     * After an empty receive from the fallback region, the primary one is called at once when it is
     * up, or when it is time to check it again.
     */
    public static ReceiveMessageResult determineReceiveNextStepsOnSuccess(List<AnypointMQMessage> messages, Destination destination,
                                                                          boolean usedFallbackDestination, int primaryRegionCheckInterval) {
        if (!usedFallbackDestination) {
            markPrimaryRegionUp(destination);
            return new ReceiveMessageResult(false, MAX_RETRIES);
        }
        if (messages != null && !messages.isEmpty()) {
            destination.setFallbackHasMessages(true);
            destination.setFallbackMessagesLastChecked(System.currentTimeMillis());
            return new ReceiveMessageResult(false, MAX_RETRIES);
        }
        return nextStepsWithoutFallbackMessages(destination, primaryRegionCheckInterval);
    }

    public static ReceiveMessageResult determineReceiveNextStepsOnError(Throwable e, Destination destination, boolean usedFallbackDestination,
                                                                        int primaryRegionCheckInterval) {
        if (usedFallbackDestination) {
            return nextStepsWithoutFallbackMessages(destination, primaryRegionCheckInterval);
        }
        if (!isRegionDown(getStatusCode(e))) {
            markPrimaryRegionUp(destination);
        } else {
            markPrimaryRegionDown(destination);
            destination.setFallbackHasMessages(true);
            destination.setFallbackMessagesLastChecked(System.currentTimeMillis());
        }
        return new ReceiveMessageResult(false, MAX_RETRIES);
    }

    public static void updateFallbackStateOnAckNackError(Throwable e, Destination destination, boolean usedFallbackDestination) {
        if (usedFallbackDestination) {
            return;
        }
        if (isRegionDown(getStatusCode(e))) {
            markPrimaryRegionDown(destination);
        } else {
            markPrimaryRegionUp(destination);
        }
    }

    private static ReceiveMessageResult nextStepsWithoutFallbackMessages(Destination destination, int primaryRegionCheckInterval) {
        destination.setFallbackMessagesLastChecked(System.currentTimeMillis());
        if (!destination.getPrimaryRegionDown()) {
            destination.setFallbackHasMessages(false);
            return new ReceiveMessageResult(true, MAX_RETRIES);
        }
        if (isTimeToCheckPrimaryRegion(destination, primaryRegionCheckInterval)) {
            destination.setFallbackHasMessages(false);
            return new ReceiveMessageResult(true, 0);
        }
        // The primary region is down, so the fallback one stays the place to read from.
        destination.setFallbackHasMessages(true);
        return new ReceiveMessageResult(false, MAX_RETRIES);
    }

    private static boolean isFallbackConfigured(Destination destination, boolean fallbackFeatureEnabled) {
        if (!fallbackFeatureEnabled) {
            return false;
        }
        fetchFallbackConfigurationFromBackend(destination, false);
        return destination.getFallbackConfiguration() == FallbackConfiguration.CONFIGURED;
    }

    private static boolean isTimeToCheckPrimaryRegion(Destination destination, int primaryRegionCheckInterval) {
        return System.currentTimeMillis() - destination.getPrimaryRegionStatusLastChecked() > primaryRegionCheckInterval;
    }

    /**
     * A primary region back up has the fallback one checked for messages left there at once.
     */
    private static void markPrimaryRegionUp(Destination destination) {
        if (destination.getPrimaryRegionDown()) {
            destination.setFallbackMessagesLastChecked(0);
        }
        destination.setPrimaryRegionDown(false);
        destination.setPrimaryRegionStatusLastChecked(System.currentTimeMillis());
    }

    private static void markPrimaryRegionDown(Destination destination) {
        destination.setPrimaryRegionDown(true);
        destination.setPrimaryRegionStatusLastChecked(System.currentTimeMillis());
    }

    private static boolean isRegionDown(int statusCode) {
        return statusCode < 400 || statusCode >= 500;
    }

    /**
     * @return the HTTP status of a {@link RestException}, or 0 when there was no answer.
     */
    private static int getStatusCode(Throwable e) {
        return e instanceof RestException ? ((RestException) e).getResponse().map(Response::getStatusCode).orElse(0) : 0;
    }
}
