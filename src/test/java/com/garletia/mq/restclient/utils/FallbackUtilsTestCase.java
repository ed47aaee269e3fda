/*
 * Checks FallbackUtils against a Mockito-mocked Destination: how the fallback configuration is
 * fetched from the primary and fallback regions, how publish and receive calls pick a region,
 * retry count and polling mode, and how errors and results update the destination's region state.
 * Backend calls are replaced by CourierObservable mocks whose subscribe at once invokes the
 * observer's onSuccess or onError. HTTP failures are modelled as mocked RestExceptions carrying a
 * mocked Response with a chosen status code. Time-based cases stub "last checked" timestamps
 * relative to System.currentTimeMillis() and pass intervals in milliseconds, so each expectation
 * hinges on whether the stubbed age exceeds the interval.
 */
package com.garletia.mq.restclient.utils;

import static com.garletia.mq.restclient.internal.Destination.FallbackConfiguration.CONFIGURED;
import static com.garletia.mq.restclient.internal.Destination.FallbackConfiguration.NOT_CONFIGURED;
import static junit.framework.TestCase.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mq.restclient.client.Response;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.PublishMessageErrorResult;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageConfiguration;
import com.garletia.mq.restclient.client.mq.domain.ReceiveMessageResult;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.internal.CourierObservable;
import com.garletia.mq.restclient.internal.CourierObserver;
import com.garletia.mq.restclient.internal.Destination;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class FallbackUtilsTestCase {
    /**
     * The single collaborator for all tests; FallbackUtils reads and writes region state only
     * through this mock, which lets tests verify each setter call.
     */
    @Mock
    Destination destinationMock;

    /**
     * Primary queue name returned by the mocked getName and used by mockFallbackConfigResult as
     * one of the two linked queue names.
     */
    private static final String DESTINATION_NAME = "testDestination";
    /**
     * Evaluates to "testDestination_fb"; mockFallbackConfigResult reports it as the linked queue
     * when the configuration comes from the primary region.
     */
    private static final String FALLBACK_DESTINATION_NAME = DESTINATION_NAME + "_fb";

    /**
     * Runs before each test, after the runner has built the mock.
     */
    @Before
    public void setup() {
        // Gives every test a non-null destination name. Tests that call reset lose this stub and
        // see null afterwards.
        when(destinationMock.getName()).thenReturn(DESTINATION_NAME);
    }

    /**
     * An already known configuration must short-circuit the backend lookup.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldNotCallBackendWhenValueAlreadyPopulated() {
        // NOT_CONFIGURED stands for a value fetched earlier, unlike UNKNOWN, which the other fetch
        // tests use to force a lookup.
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.NOT_CONFIGURED);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);
        // The anyBoolean and anyInt matchers cover both regions and any retry count, so no fetch
        // call of any kind is allowed.
        verify(destinationMock, never()).fetchFallbackConfiguration(anyBoolean(), anyInt());
    }

    /**
     * A successful primary response settles the configuration without asking the fallback region.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldNotGoToFallbackRegionWhenPrimaryWasSuccessful() {
        // The primary's answer says fallback is disabled, so the expected stored value is
        // NOT_CONFIGURED.
        boolean fallbackEnabledFlagInResponse = false;
        // Second argument false makes the result report the "_fb" queue as its linked queue, which
        // is how a primary-region answer looks.
        CourierObservable onSuccessCourierObservable = mockFallbackConfigResult(fallbackEnabledFlagInResponse, false);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        // Only the primary call (false, 0) is stubbed. A fallback call would return null from the
        // mock, and the never() check below would fail.
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(onSuccessCourierObservable);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);
        // Exactly one primary lookup with 0 retries is expected.
        verify(destinationMock, times(1)).fetchFallbackConfiguration(false, 0);
        // we should NOT check fallback region since primary region returned success
        verify(destinationMock, never()).fetchFallbackConfiguration(true, 0);
        // The disabled flag from the primary response must be stored as NOT_CONFIGURED.
        verify(destinationMock, times(1)).setFallbackConfiguration(Destination.FallbackConfiguration.NOT_CONFIGURED);
    }

    /**
     * A 400 from the primary counts as a definite answer, not an outage.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldSetNotConfiguredFor400ErrorFromPrimary() {
        // onError receives a RestException whose Response reports 400.
        CourierObservable onFailureCourierObservable = mockFallbackConfigResponseError(400);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(onFailureCourierObservable);

        // The tested call must finish without reaching the fallback region even though the primary
        // failed.
        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);

        verify(destinationMock, times(1)).fetchFallbackConfiguration(false, 0);
        // we should NOT check fallback region since primary region returned a failure with HTTP status 400
        // no 5xx, 401 nor 429 has been received from the primary, so we can go ahead and capture the
        // fallback configuration from the primary even on non-200 response
        verify(destinationMock, never()).fetchFallbackConfiguration(true, 0);
        // Even with a failed response the configuration is recorded as NOT_CONFIGURED rather than
        // left UNKNOWN.
        verify(destinationMock, times(1)).setFallbackConfiguration(Destination.FallbackConfiguration.NOT_CONFIGURED);
    }

    /**
     * Same path as the 400 case, with status 403.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldSetNotConfiguredFor403ErrorFromPrimary() {
        // 403 takes the same route as 400 and must lead to NOT_CONFIGURED.
        CourierObservable onFailureCourierObservable = mockFallbackConfigResponseError(403);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(onFailureCourierObservable);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);

        verify(destinationMock, times(1)).fetchFallbackConfiguration(false, 0);
        // we should NOT check fallback region since primary region returned a failure with HTTP status 403
        // no 5xx, 401 nor 429 has been received from the primary, so we can go ahead and capture the
        // fallback configuration from the primary even on non-200 response
        verify(destinationMock, never()).fetchFallbackConfiguration(true, 0);
        // Recorded as NOT_CONFIGURED, matching the 400 case.
        verify(destinationMock, times(1)).setFallbackConfiguration(Destination.FallbackConfiguration.NOT_CONFIGURED);
    }

    /**
     * A 401 from the primary must not trigger a fallback-region lookup.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldNotGoToFallbackFor401ErrorFromPrimary() {
        // Unlike 400 and 403, no setFallbackConfiguration expectation follows, so this test leaves
        // open whether a value is stored after a 401.
        CourierObservable onFailureCourierObservable = mockFallbackConfigResponseError(401);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(onFailureCourierObservable);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);

        verify(destinationMock, times(1)).fetchFallbackConfiguration(false, 0);
        // we should NOT check fallback region since primary region returned failure with HTTP status 401
        verify(destinationMock, never()).fetchFallbackConfiguration(true, 0);
    }

    /**
     * A 429 from the primary must not trigger a fallback-region lookup.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldNotGoToFallbackFor429ErrorFromPrimary() {
        // Status 429 is handled like 401 here: only the absence of a fallback call is asserted.
        CourierObservable onFailureCourierObservable = mockFallbackConfigResponseError(429);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(onFailureCourierObservable);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);

        verify(destinationMock, times(1)).fetchFallbackConfiguration(false, 0);
        // we should NOT check fallback region since primary region returned failure with HTTP status 429
        verify(destinationMock, never()).fetchFallbackConfiguration(true, 0);
    }

    /**
     * A failure with no usable status sends the lookup on to the fallback region.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldGoToFallbackWhenPrimaryRegionAPIFailsWithUnknownError() {
        // Status 0 stands for a failure without a real HTTP status in the mocked Response.
        CourierObservable onFailureCourierObservable = mockFallbackConfigResponseError(0);
        // Both arguments true: fallback enabled, and the linked queue is the primary name, as a
        // fallback-region answer would report it.
        CourierObservable onSuccessCourierObservable = mockFallbackConfigResult(true, true);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(onFailureCourierObservable);
        // This stub is what the fallback lookup returns. Its enabled flag leads to CONFIGURED
        // below.
        when(destinationMock.fetchFallbackConfiguration(true, 0)).thenReturn(onSuccessCourierObservable);

        // The InOrder is created before the tested call so that it checks the order of the calls
        // that follow.
        InOrder inOrder = inOrder(destinationMock);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);
        // The primary must be queried first and the fallback second; swapping them fails this
        // verification.
        inOrder.verify(destinationMock).fetchFallbackConfiguration(false, 0);
        inOrder.verify(destinationMock).fetchFallbackConfiguration(true, 0);

        // we should check fallback region since primary region returned generic failure with no HTTP status
        verify(destinationMock, times(1)).setFallbackConfiguration(Destination.FallbackConfiguration.CONFIGURED);
    }

    /**
     * A 5xx from the primary sends the lookup on to the fallback region.
     */
    @Test
    public void fetchFallbackConfigurationFromBackendShouldGoToFallbackWhenPrimaryRegionAPIFailsWith5xx() {
        // 500 from the primary marks it as unavailable for the lookup.
        CourierObservable primaryRegionOnFailureCourierObservable = mockFallbackConfigResponseError(500);
        // The fallback region then answers 400, which is handled like a 400 from the primary and
        // yields NOT_CONFIGURED.
        CourierObservable fallbackRegionOnFailureCourierObservable = mockFallbackConfigResponseError(400);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(primaryRegionOnFailureCourierObservable);
        // Stubbed separately from the primary call because the boolean argument selects the
        // region.
        when(destinationMock.fetchFallbackConfiguration(true, 0)).thenReturn(fallbackRegionOnFailureCourierObservable);

        InOrder inOrder = inOrder(destinationMock);

        FallbackUtils.fetchFallbackConfigurationFromBackend(destinationMock, false);
        inOrder.verify(destinationMock).fetchFallbackConfiguration(false, 0);
        inOrder.verify(destinationMock).fetchFallbackConfiguration(true, 0);

        // we should check fallback region since primary region returned failure with HTTP status 5xx
        verify(destinationMock, times(1)).setFallbackConfiguration(Destination.FallbackConfiguration.NOT_CONFIGURED);
    }

    /**
     * A false feature flag overrides everything else.
     */
    @Test
    public void determinePublishMessageConfigurationShouldNotUseFallbackRegionWhenFallbackFeatureNotEnabledViaSystemProperty() {
        boolean fallbackFeatureEnabledSystemProperty = false;
        // The mock is left unstubbed, so getFallbackConfiguration would return null; the flag
        // alone must make the result target the primary.
        assertEquals(false, FallbackUtils.determinePublishMessageConfiguration(destinationMock, 1000, fallbackFeatureEnabledSystemProperty).getUseFallbackDestination());
    }

    /**
     * An unresolved configuration must keep publishes on the primary.
     */
    @Test
    public void determinePublishMessageConfigurationShouldNotUseFallbackRegionWhenFallbackConfigurationStatusUnknown() {
        // A 429 leaves the fallback lookup without a fallback call, and getFallbackConfiguration
        // keeps returning UNKNOWN, so the publish cannot pick the fallback.
        CourierObservable primaryRegionOnFailureCourierObservable = mockFallbackConfigResponseError(429);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(primaryRegionOnFailureCourierObservable);

        // 1000 is the primary-status check interval in milliseconds; it plays no part here because
        // the configuration is unresolved.
        assertEquals(false, FallbackUtils.determinePublishMessageConfiguration(destinationMock, 1000, true).getUseFallbackDestination());
    }

    /**
     * A destination known to have no fallback must always publish to the primary.
     */
    @Test
    public void determinePublishMessageConfigurationShouldNotUseFallbackRegionWhenFallbackFeatureNotConfiguredForDestination() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.NOT_CONFIGURED);
        assertEquals(false, FallbackUtils.determinePublishMessageConfiguration(destinationMock, 1000, true).getUseFallbackDestination());
    }

    /**
     * CONFIGURED with the primary marked up keeps publishes on the primary.
     */
    @Test
    public void determinePublishMessageConfigurationShouldNotUseFallbackRegionWhenPrimaryRegionIsUp() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.CONFIGURED);
        // The primary is stubbed as up, which is also the mock's default, made explicit here.
        when(destinationMock.getPrimaryRegionDown()).thenReturn(false);
        assertEquals(false, FallbackUtils.determinePublishMessageConfiguration(destinationMock, 1000, true).getUseFallbackDestination());
    }

    /**
     * A primary marked down is retried once its last status check is old enough.
     */
    @Test
    public void determinePublishMessageConfigurationShouldTryPrimaryRegionWithNoRetriesWhenPrimaryRegionIsDownButWeNeedToCheckPrimaryStatus() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.CONFIGURED);
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // Last checked 300000 ms ago, far beyond the 1000 ms interval passed below, so the primary
        // gets a single probe with 0 retries instead of a switch to the fallback.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - 5 * 60 * 1000);
        PublishMessageConfiguration publishConfig = FallbackUtils.determinePublishMessageConfiguration(destinationMock, 1000, true);
        assertEquals(false, publishConfig.getUseFallbackDestination());
        assertEquals(0, publishConfig.getRetryCount());
    }

    /**
     * A primary marked down and checked recently sends publishes to the fallback region.
     */
    @Test
    public void determinePublishMessageConfigurationShouldTryFallbackRegionWithRetriesWhenPrimaryRegionIsDown() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.CONFIGURED);
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // Last checked 20000 ms ago, inside the 60000 ms interval passed below, so the fallback is
        // chosen.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - 20 * 1000);
        PublishMessageConfiguration publishConfig = FallbackUtils.determinePublishMessageConfiguration(destinationMock, 60000, true);
        assertEquals(true, publishConfig.getUseFallbackDestination());
        // The fallback publish is expected to carry 5 retries, unlike the 0-retry primary probe.
        assertEquals(5, publishConfig.getRetryCount());
    }

    /**
     * A failure while publishing to the fallback leaves no further destination to try.
     */
    @Test
    public void determinePublishNextStepsOnErrorForFallbackDestination() {
        String errMsg = "custom error message";
        // The last argument true says the failing call went to the fallback destination; a 500
        // there must not lead to another call.
        PublishMessageErrorResult errorResult = FallbackUtils.determinePublishNextStepsOnError(errMsg, getMockedRestException(500), destinationMock, true);
        // For non-404 errors the caller's message is passed through unchanged.
        assertEquals(errMsg, errorResult.getMsg());
        assertEquals(false, errorResult.getMakeCallToFallback());
    }

    /**
     * A 404 from the fallback queue is reported as a missing fallback destination.
     */
    @Test
    public void determinePublishNextStepsOnErrorHTTP404ForFallbackDestination() {
        String errMsg = "custom error message";
        // A real ResourceNotFoundException is used here, not a mocked RestException, so no stubbed
        // Response is involved.
        PublishMessageErrorResult errorResult = FallbackUtils.determinePublishNextStepsOnError(errMsg, new ResourceNotFoundException("404", null, null), destinationMock, true);
        // The test checks only for this phrase, so the exact wording around it can change.
        assertTrue(errorResult.getMsg().contains("fallback destination is not configured"));
        assertEquals(false, errorResult.getMakeCallToFallback());
    }

    /**
     * A 4xx from the primary proves the region is reachable.
     */
    @Test
    public void determinePublishNextStepsOnErrorHTTP4xxForPrimaryDestination() {
        // Called with an empty message; the result's message is not checked.
        PublishMessageErrorResult errorResult = FallbackUtils.determinePublishNextStepsOnError("", getMockedRestException(409), destinationMock, false);
        // The primary is marked up and its check time refreshed. The time argument is matched
        // loosely because it comes from the clock.
        verify(destinationMock, times(1)).setPrimaryRegionDown(false);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        // A client-side error does not justify retrying on the fallback.
        assertEquals(false, errorResult.getMakeCallToFallback());
    }

    /**
     * A 5xx from the primary on a destination with a fallback triggers the fallback.
     */
    @Test
    public void determinePublishNextStepsOnErrorHTTP5xxForPrimaryDestination() {
        // CONFIGURED is needed for the fallback call to be allowed.
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.CONFIGURED);
        // 501 falls in the 5xx range, so the primary is marked down.
        PublishMessageErrorResult errorResult = FallbackUtils.determinePublishNextStepsOnError("", getMockedRestException(501), destinationMock, false);
        verify(destinationMock, times(1)).setPrimaryRegionDown(true);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        // The caller is told to repeat the publish against the fallback destination.
        assertEquals(true, errorResult.getMakeCallToFallback());
    }

    /**
     * The feature flag gates receive the same way it gates publish.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldNotUseFallbackRegionWhenFallbackFeatureNotEnabledViaSystemProperty() {
        boolean fallbackFeatureEnabledSystemProperty = false;
        // The two 1000 arguments are the primary-status and fallback-messages check intervals;
        // they do not matter when the flag is off.
        assertEquals(false, FallbackUtils.determineReceiveMessageConfiguration(destinationMock, 1000, 1000, fallbackFeatureEnabledSystemProperty).getUseFallbackDestination());
    }

    /**
     * As with publish, an unresolved configuration keeps receives on the primary.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldNotUseFallbackRegionWhenFallbackConfigurationStatusUnknown() {
        CourierObservable primaryRegionOnFailureCourierObservable = mockFallbackConfigResponseError(429);
        when(destinationMock.getFallbackConfiguration()).thenReturn(Destination.FallbackConfiguration.UNKNOWN);
        when(destinationMock.fetchFallbackConfiguration(false, 0)).thenReturn(primaryRegionOnFailureCourierObservable);

        assertEquals(false, FallbackUtils.determineReceiveMessageConfiguration(destinationMock, 1000, 1000, true).getUseFallbackDestination());
    }

    /**
     * A destination without fallback must always receive from the primary.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldNotUseFallbackRegionWhenFallbackFeatureNotConfiguredForDestination() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(NOT_CONFIGURED);
        assertEquals(false, FallbackUtils.determineReceiveMessageConfiguration(destinationMock, 1000, 1000, true).getUseFallbackDestination());
    }

    /**
     * An overdue fallback check sends one quick receive to the fallback.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldUseFallbackRegionWhenLastCheckedTimeExceedsConfiguration() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(CONFIGURED);
        // Interval of 300000 ms, five minutes.
        int fallbackMessagesCheckInterval = 5 * 60 * 1000;
        // Last checked 360000 ms ago, beyond the 300000 ms interval, so the fallback queue is due
        // for a check.
        when(destinationMock.getFallbackMessagesLastChecked()).thenReturn(System.currentTimeMillis() - (6 * 60 * 1000));
        ReceiveMessageConfiguration receiveConfig = FallbackUtils.determineReceiveMessageConfiguration(destinationMock, 1000, fallbackMessagesCheckInterval, true);
        assertEquals(true, receiveConfig.getUseFallbackDestination());
        // A due check is a single short poll with 0 retries, so it does not hold the receiver on
        // the fallback for long.
        assertEquals(0, receiveConfig.getRetryCount());
        assertEquals(true, receiveConfig.getShortPolling());
    }

    /**
     * Known pending messages on the fallback keep receives there.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldUseFallbackRegionWhenFallbackHasMessages() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(CONFIGURED);
        when(destinationMock.getFallbackHasMessages()).thenReturn(true);
        // Checked 60000 ms ago, inside the 300000 ms interval, so the choice comes from the stored
        // has-messages flag rather than a fresh check.
        when(destinationMock.getFallbackMessagesLastChecked()).thenReturn(System.currentTimeMillis() - (60 * 1000));
        int fallbackMessagesCheckInterval = 5 * 60 * 1000;
        ReceiveMessageConfiguration receiveConfig = FallbackUtils.determineReceiveMessageConfiguration(destinationMock, 1000, fallbackMessagesCheckInterval, true);
        assertEquals(true, receiveConfig.getUseFallbackDestination());
        // A regular fallback receive with 5 retries and long polling, not a quick probe.
        assertEquals(5, receiveConfig.getRetryCount());
        assertEquals(false, receiveConfig.getShortPolling());
    }

    /**
     * A primary that was recently found down keeps receives on the fallback even when it holds no
     * messages.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldUseFallbackRegionWhenPrimaryIsDownAndFallbackHasNoMessages() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(CONFIGURED);
        when(destinationMock.getFallbackHasMessages()).thenReturn(false);
        when(destinationMock.getFallbackMessagesLastChecked()).thenReturn(System.currentTimeMillis() - (60 * 1000));
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // Primary last checked 30000 ms ago, inside the 60000 ms primary interval, so it is still
        // treated as down.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - (30 * 1000));
        int fallbackMessagesCheckInterval = 5 * 60 * 1000;
        int primaryStatusCheckInterval = 60 * 1000;

        ReceiveMessageConfiguration receiveConfig = FallbackUtils.determineReceiveMessageConfiguration(destinationMock, primaryStatusCheckInterval, fallbackMessagesCheckInterval, true);
        assertEquals(true, receiveConfig.getUseFallbackDestination());
        assertEquals(5, receiveConfig.getRetryCount());
        assertEquals(false, receiveConfig.getShortPolling());
    }

    /**
     * A down primary whose status is stale gets a probe before the fallback is used.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldUsePrimaryRegionWhenPrimaryIsDownButWeNeedToCheckPrimaryStatus() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(CONFIGURED);
        when(destinationMock.getFallbackHasMessages()).thenReturn(false);
        when(destinationMock.getFallbackMessagesLastChecked()).thenReturn(System.currentTimeMillis() - (60 * 1000));
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // 180000 ms since the last primary check exceeds the 60000 ms interval, so a primary probe
        // is due.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - (3 * 60 * 1000));
        int fallbackMessagesCheckInterval = 5 * 60 * 1000;
        int primaryStatusCheckInterval = 60 * 1000;

        ReceiveMessageConfiguration receiveConfig = FallbackUtils.determineReceiveMessageConfiguration(destinationMock, primaryStatusCheckInterval, fallbackMessagesCheckInterval, true);
        assertEquals(false, receiveConfig.getUseFallbackDestination());
        // The probe uses 0 retries, matching the publish-side probe.
        assertEquals(0, receiveConfig.getRetryCount());
        assertEquals(false, receiveConfig.getShortPolling());
    }

    /**
     * The normal case: fallback empty, primary up.
     */
    @Test
    public void determineReceiveMessageConfigurationShouldUsePrimaryRegionWhenFallbackHasNoMessagesAndPrimaryRegionIsUp() {
        when(destinationMock.getFallbackConfiguration()).thenReturn(CONFIGURED);
        when(destinationMock.getFallbackHasMessages()).thenReturn(false);
        when(destinationMock.getFallbackMessagesLastChecked()).thenReturn(System.currentTimeMillis() - (60 * 1000));
        when(destinationMock.getPrimaryRegionDown()).thenReturn(false);
        int fallbackMessagesCheckInterval = 5 * 60 * 1000;
        int primaryStatusCheckInterval = 60 * 1000;

        ReceiveMessageConfiguration receiveConfig = FallbackUtils.determineReceiveMessageConfiguration(destinationMock, primaryStatusCheckInterval, fallbackMessagesCheckInterval, true);
        assertEquals(false, receiveConfig.getUseFallbackDestination());
        // Ordinary primary receives carry 5 retries with long polling.
        assertEquals(5, receiveConfig.getRetryCount());
        assertEquals(false, receiveConfig.getShortPolling());
    }

    /**
     * Messages received from the fallback keep the receiver there.
     */
    @Test
    public void determineReceiveNextStepsOnSuccessHTTP200ForFallbackDestination() {
        List<AnypointMQMessage> messages = new ArrayList<>();
        // One mocked message is enough to make the list non-empty.
        messages.add(mock(AnypointMQMessage.class));
        // The trailing 1000 is the primary-status check interval in milliseconds.
        ReceiveMessageResult successResult = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destinationMock, true, 1000);
        assertEquals(false, successResult.getMakeCallToPrimary());
        // Finding messages records that the fallback still has some, with a fresh check time.
        verify(destinationMock, times(1)).setFallbackHasMessages(true);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * An empty fallback receive with the primary up hands over to the primary.
     */
    @Test
    public void determineReceiveNextStepsOnSuccessHTTP204ForFallbackDestinationAndPrimaryRegionUp() {
        // An empty list models a 204 reply with no messages.
        List<AnypointMQMessage> messages = new ArrayList<>();
        when(destinationMock.getPrimaryRegionDown()).thenReturn(false);
        ReceiveMessageResult successResult = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destinationMock, true, 1000);
        assertEquals(true, successResult.getMakeCallToPrimary());
        // The follow-up primary call gets a full 5 retries because the primary is believed up.
        assertEquals(5, successResult.getRetryCount());
        // Stored as false so later receive decisions stop choosing the fallback for pending
        // messages.
        verify(destinationMock, times(1)).setFallbackHasMessages(false);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * An empty fallback receive while the primary is down keeps the receiver on the fallback.
     */
    @Test
    public void determineReceiveNextStepsOnSuccessHTTP204ForFallbackDestinationAndPrimaryRegionDown() {
        List<AnypointMQMessage> messages = new ArrayList<>();
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // Primary checked 1000 ms ago, well inside the 60000 ms interval, so it is not probed yet.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - 1000);
        int primaryRegionStatusCheckInterval = 60000;
        ReceiveMessageResult successResult = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destinationMock, true, primaryRegionStatusCheckInterval);
        assertEquals(false, successResult.getMakeCallToPrimary());
        // The has-messages flag is set true even though this receive was empty, which keeps later
        // receives on the fallback while the primary is down.
        verify(destinationMock, times(1)).setFallbackHasMessages(true);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * Same empty fallback receive, but the primary status is stale.
     */
    @Test
    public void determineReceiveNextStepsOnSuccessHTTP204ForFallbackDestinationAndPrimaryRegionDownButShouldCheckPrimary() {
        List<AnypointMQMessage> messages = new ArrayList<>();
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // 300000 ms since the last primary check is beyond the 60000 ms interval, so a primary
        // probe follows.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - 5 * 60 * 1000);
        int primaryRegionStatusCheckInterval = 60000;
        ReceiveMessageResult successResult = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destinationMock, true, primaryRegionStatusCheckInterval);
        assertEquals(true, successResult.getMakeCallToPrimary());
        // The probe runs with 0 retries, and the fallback is marked empty.
        assertEquals(0, successResult.getRetryCount());
        verify(destinationMock, times(1)).setFallbackHasMessages(false);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * A success from the primary, first with the primary already up, then after it was down.
     */
    @Test
    public void determineReceiveNextStepsOnSuccessHTTP2xxForPrimaryDestination() {
        List<AnypointMQMessage> messages = new ArrayList<>();
        messages.add(mock(AnypointMQMessage.class));
        when(destinationMock.getPrimaryRegionDown()).thenReturn(false);
        ReceiveMessageResult successResult = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destinationMock, false, 1000);
        // The receive already went to the primary, so no further primary call is requested.
        assertEquals(false, successResult.getMakeCallToPrimary());
        verify(destinationMock, times(1)).setPrimaryRegionDown(false);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        // Clears stubs, including the getName stub from setup, and recorded calls, so the
        // verifications below count only the second call.
        reset(destinationMock);
        // Second scenario: the primary was marked down before this success.
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        successResult = FallbackUtils.determineReceiveNextStepsOnSuccess(messages, destinationMock, false, 1000);
        assertEquals(false, successResult.getMakeCallToPrimary());
        verify(destinationMock, times(1)).setPrimaryRegionDown(false);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        // A primary coming back up also refreshes the fallback check time, but the has-messages
        // flag is left as it was.
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
        verify(destinationMock, never()).setFallbackHasMessages(anyBoolean());
    }

    /**
     * Any error from the fallback with the primary up sends the receiver back to the primary.
     */
    @Test
    public void determineReceiveNextStepsOnErrorForFallbackDestinationAndPrimaryRegionUp() {
        when(destinationMock.getPrimaryRegionDown()).thenReturn(false);
        // 501 from the fallback destination; the status does not change the outcome here.
        ReceiveMessageResult errorResult = FallbackUtils.determineReceiveNextStepsOnError(getMockedRestException(501), destinationMock, true, 1000);
        assertEquals(true, errorResult.getMakeCallToPrimary());
        // The return to the primary uses a full 5 retries.
        assertEquals(5, errorResult.getRetryCount());
        verify(destinationMock, times(1)).setFallbackHasMessages(false);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * A fallback error while the primary is down and recently checked keeps the receiver on the
     * fallback.
     */
    @Test
    public void determineReceiveNextStepsOnErrorForFallbackDestinationAndPrimaryRegionDown() {
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // Checked 10000 ms ago, inside the 60000 ms interval.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - 10 * 1000);
        int primaryRegionStatusCheckInterval = 60000;
        ReceiveMessageResult errorResult = FallbackUtils.determineReceiveNextStepsOnError(getMockedRestException(400), destinationMock, true, primaryRegionStatusCheckInterval);
        assertEquals(false, errorResult.getMakeCallToPrimary());
        // The fallback is still marked as having messages so the next receive goes there.
        verify(destinationMock, times(1)).setFallbackHasMessages(true);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * A fallback error with a stale primary status triggers a primary probe.
     */
    @Test
    public void determineReceiveNextStepsOnErrorForFallbackDestinationAndPrimaryRegionDownButShouldCheckPrimary() {
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // 300000 ms since the last primary check, beyond the 60000 ms interval.
        when(destinationMock.getPrimaryRegionStatusLastChecked()).thenReturn(System.currentTimeMillis() - 5 * 60 * 1000);
        int primaryRegionStatusCheckInterval = 60000;
        ReceiveMessageResult errorResult = FallbackUtils.determineReceiveNextStepsOnError(getMockedRestException(400), destinationMock, true, primaryRegionStatusCheckInterval);
        assertEquals(true, errorResult.getMakeCallToPrimary());
        // The probe has 0 retries, and the fallback is marked empty.
        assertEquals(0, errorResult.getRetryCount());
        verify(destinationMock, times(1)).setFallbackHasMessages(false);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * A 4xx from the primary marks it up without touching the fallback's has-messages flag.
     */
    @Test
    public void determineReceiveNextStepsOnErrorHTTP4xxForPrimaryDestination() {
        when(destinationMock.getPrimaryRegionDown()).thenReturn(false);
        ReceiveMessageResult errorResult = FallbackUtils.determineReceiveNextStepsOnError(getMockedRestException(400), destinationMock, false, 1000);
        assertEquals(false, errorResult.getMakeCallToPrimary());
        verify(destinationMock, times(1)).setPrimaryRegionDown(false);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        verify(destinationMock, never()).setFallbackHasMessages(anyBoolean());

        // Clears stubs and recorded calls before the second scenario, as in the 2xx test.
        reset(destinationMock);
        // verify code to reset fallbackMessageCheckTime in cache when primary region moves from DOWN to UP
        when(destinationMock.getPrimaryRegionDown()).thenReturn(true);
        // Same 400 error, but the primary was stubbed as down beforehand.
        errorResult = FallbackUtils.determineReceiveNextStepsOnError(getMockedRestException(400), destinationMock, false, 1000);
        assertEquals(false, errorResult.getMakeCallToPrimary());
        verify(destinationMock, times(1)).setPrimaryRegionDown(false);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        // On a down-to-up change the fallback check time is set to 0 rather than to the current
        // time, which leaves any fixed-length interval overdue and schedules a fallback check on a
        // later receive.
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(0);
        verify(destinationMock, never()).setFallbackHasMessages(anyBoolean());
    }

    /**
     * A 500 from the primary flips the receiver toward the fallback.
     */
    @Test
    public void determineReceiveNextStepsOnErrorUnknownErrorForPrimaryDestination() {
        // Nothing is stubbed, so the primary starts out up by the mock's default.
        ReceiveMessageResult errorResult = FallbackUtils.determineReceiveNextStepsOnError(getMockedRestException(500), destinationMock, false, 1000);
        assertEquals(false, errorResult.getMakeCallToPrimary());
        verify(destinationMock, times(1)).setPrimaryRegionDown(true);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
        // The fallback is marked as having messages, which steers the next receive there.
        verify(destinationMock, times(1)).setFallbackHasMessages(true);
        verify(destinationMock, times(1)).setFallbackMessagesLastChecked(anyLong());
    }

    /**
     * Ack or nack errors from the fallback leave primary state untouched.
     */
    @Test
    public void updateFallbackStateOnAckNackErrorForFallbackDestination() {
        // true marks the failing call as made to the fallback destination.
        FallbackUtils.updateFallbackStateOnAckNackError(getMockedRestException(500), destinationMock, true);
        verify(destinationMock, never()).setPrimaryRegionDown(anyBoolean());
    }

    /**
     * A 4xx during ack or nack still proves the primary is reachable.
     */
    @Test
    public void updateFallbackStateOnAckNackErrorHTTP4xxForPrimaryDestination() {
        // 404 lies in the 4xx range, so the primary is marked up.
        FallbackUtils.updateFallbackStateOnAckNackError(getMockedRestException(404), destinationMock, false);
        verify(destinationMock, times(1)).setPrimaryRegionDown(false);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
    }

    /**
     * A 5xx during ack or nack marks the primary down.
     */
    @Test
    public void updateFallbackStateOnAckNackErrorHTTP5xxForPrimaryDestination() {
        FallbackUtils.updateFallbackStateOnAckNackError(getMockedRestException(500), destinationMock, false);
        verify(destinationMock, times(1)).setPrimaryRegionDown(true);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
    }

    /**
     * A non-REST exception is treated like a 5xx.
     */
    @Test
    public void updateFallbackStateOnAckNackErrorUnknownErrorForPrimaryDestination() {
        // TimeoutException carries no HTTP response, so it must be classified without a status
        // code, and the expected result is primary down.
        FallbackUtils.updateFallbackStateOnAckNackError(new TimeoutException(), destinationMock, false);
        verify(destinationMock, times(1)).setPrimaryRegionDown(true);
        verify(destinationMock, times(1)).setPrimaryRegionStatusLastChecked(anyLong());
    }

    /**
     * Builds an observable whose subscribe runs the given Answer on the calling thread instead of
     * reaching a backend.
     */
    private CourierObservable mockSubscribe(Answer answer) {
        CourierObservable courierObservable = mock(CourierObservable.class);
        // doAnswer/when is used so the stub can invoke the observer passed to subscribe; any()
        // accepts whatever observer FallbackUtils supplies.
        doAnswer(answer).when(courierObservable).subscribe(any());
        return courierObservable;
    }

    /**
     * Fakes a successful fallback-configuration response. fallbackEnabled sets the reported flag,
     * and requestToFallback chooses which side's linked queue and region the answer reports.
     */
    private CourierObservable mockFallbackConfigResult(Boolean fallbackEnabled, boolean requestToFallback) {
        FallbackConfigResult result = mock(FallbackConfigResult.class);
        when(result.getIsFallbackEnabled()).thenReturn(fallbackEnabled);
        // When the answer comes from the fallback region, its linked queue is the primary name;
        // from the primary, it is the "_fb" name.
        when(result.getLinkedQueueName()).thenReturn(requestToFallback ? DESTINATION_NAME : FALLBACK_DESTINATION_NAME);
        // The region strings only need to differ between the two sides; no assertion in this class
        // reads them.
        when(result.getLinkedQueueRegion()).thenReturn(requestToFallback ? "us-east-1" : "eu-west-1");

        // The observer is always the first subscribe argument; onSuccess is called at once with
        // the mocked result.
        return mockSubscribe(invocation -> {
            ((CourierObserver) invocation.getArguments()[0]).onSuccess(result);
            return null;
        });
    }

    /**
     * Fakes a failed lookup that calls onError with a RestException carrying the given status
     * code.
     */
    private CourierObservable mockFallbackConfigResponseError(int statusCode) {
        // The exception is built before the lambda so that each subscribe call delivers the same
        // instance.
        RestException exception = getMockedRestException(statusCode);
        return mockSubscribe(invocation -> {
            ((CourierObserver) invocation.getArguments()[0]).onError(exception);
            return null;
        });
    }

    /**
     * Builds a RestException whose response reports statusCode; 0 is used elsewhere to stand for a
     * failure without a real status.
     */
    private RestException getMockedRestException(int statusCode){
        RestException exception = mock(RestException.class);
        Response response = mock(Response.class);
        when(response.getStatusCode()).thenReturn(statusCode);
        // Optional.of makes the response always present, so status-based branches in FallbackUtils
        // are reached for every mocked exception.
        when(exception.getResponse()).thenReturn(Optional.of(response));
        return exception;
    }

}
