/*
 * Checks DefaultDestination's fallback handling against a Mockito mock of CourierRestClient, with
 * no server. The first test lets FallbackUtils load a fallback configuration through the mocked
 * getFallbackConfig, then checks names and URLs. The other two set or mark fallback state directly
 * and verify which receive and modifyTtl calls ScheduledPrefetcher and DefaultMessagePreserver
 * make on the mock.
 */
package com.garletia.mq.restclient.internal;

import static com.garletia.mq.restclient.client.mq.AbstractCourierRestClient.MAX_RETRIES;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyListOf;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mq.restclient.circuit.impl.NoOpCircuitBreaker;
import com.garletia.mq.restclient.client.mq.CourierRestClient;
import com.garletia.mq.restclient.client.mq.CourierUrlBuilder;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.DefaultFallbackConfigResult;
import com.garletia.mq.restclient.client.mq.domain.FallbackConfigObject;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.NewTtl;
import com.garletia.mq.restclient.internal.impl.DefaultMessagePreserver;
import com.garletia.mq.restclient.internal.impl.DestinationLocationBuilder;
import com.garletia.mq.restclient.internal.impl.ScheduledPrefetcher;
import com.garletia.mq.restclient.utils.FallbackUtils;
import com.garletia.mq.restclient.utils.TestScheduledExecutorService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

import rx.Observable;

/**
 * DefaultDestination's fallback state, read and written by the library's own routing, over a
 * mocked REST client.
 */
public class DefaultDestinationTestCase {

    /**
     * Base URL with a us-east-1 region segment, which the builder replaces in the expected
     * fallback and service-registry URLs below.
     */
    private static final String REGIONAL_URL = "https://mq-us-east-1.anypoint.garletia.com/api/v1";

    private final CourierRestClient client = mock(CourierRestClient.class);
    private final DestinationLocation location = new DestinationLocationBuilder().setOrganizationId("o").setEnvironmentId("e").setName("q").build();
    /**
     * Built over the mock and the same location object that every stub and verify below matches.
     */
    private final DefaultDestination destination = new DefaultDestination(client, location);

    @Test
    public void brokerFallbackConfigurationRoutesToTheLinkedQueue() {
        // Stubbed for exactly (location, false, 0), so the fetch below must make that call. The
        // fallback object is enabled, with the name q_fb in us-east-2.
        when(client.getFallbackConfig(location, false, 0)).thenReturn(Observable.just(
                new DefaultFallbackConfigResult("q", "queue", false, false, new FallbackConfigObject(true, "q_fb", "us-east-2"))));

        FallbackUtils.fetchFallbackConfigurationFromBackend(destination, false);

        assertThat(destination.getFallbackConfiguration(), is(Destination.FallbackConfiguration.CONFIGURED));
        // getName(true) asks for the fallback name. q_fb comes from the stubbed configuration.
        assertThat(destination.getName(true), is("q_fb"));
        CourierUrlBuilder urlBuilder = new CourierUrlBuilder(REGIONAL_URL);
        // The expected URL carries q_fb and us-east-2, which location did not hold when it was
        // built. The assertion therefore relies on the fetch above having recorded them where the
        // builder reads them. us-east-1 in the base URL becomes us-east-2.
        assertThat(urlBuilder.messages(location, true), is("https://mq-us-east-2.anypoint.garletia.com/api/v1/organizations/o/environments/e/destinations/q_fb/messages"));
        // Worked cases: from us-east-1 the registry is at us-west-2, and a stgx segment survives
        // the swap. A localhost URL with no region gives null.
        assertThat(urlBuilder.serviceRegistryUrl(true), is("https://mq-us-west-2.anypoint.garletia.com/api/v1/serviceRegistry"));
        assertThat(new CourierUrlBuilder("https://mq-us-east-1.stgx.anypoint.garletia.com/api/v1").serviceRegistryUrl(true), is("https://mq-us-west-2.stgx.anypoint.garletia.com/api/v1/serviceRegistry"));
        assertThat(new CourierUrlBuilder("http://localhost:8081/api/v1").serviceRegistryUrl(true), is(nullValue()));
    }

    @Test
    public void prefetcherReceivesFromTheFallbackWhileItHasMessages() {
        // The state is set by hand, so no fallback lookup is needed. The never() check below
        // relies on this.
        destination.setFallbackConfiguration(Destination.FallbackConfiguration.CONFIGURED);
        destination.setFallbackHasMessages(true);
        AnypointMQMessage message = new AnypointMQMessageBuilder().withMessageId("m").build();
        when(client.receive(eq(location), anyInt(), anyLong(), anyLong(), anyBoolean(), anyBoolean(), anyInt()))
                .thenReturn(Observable.just(Collections.singletonList(message)));
        // While the fallback has messages, the receive it issues is expected with true in the
        // fifth position and false in the sixth, as verified below.
        ScheduledPrefetcher prefetcher = new ScheduledPrefetcher(destination, 1, 120000L, 60000L, null, new NoOpCircuitBreaker(), 1000,
                                                                 60000, 60000, true);
        try {
            prefetcher.start();
            // The message was built without this flag, so true here shows the prefetcher marked it
            // as coming from the fallback.
            assertThat(prefetcher.get().toBlocking().first().getPublishedToFallback(), is(true));
            // dispatchAll fetches again at once, so a second receive may already have been made.
            verify(client, atLeastOnce()).receive(location, 1, 20000L, 120000L, true, false, MAX_RETRIES);
            verify(client, never()).getFallbackConfig(any(DestinationLocation.class), anyBoolean(), anyInt());
        } finally {
            // stop runs even if an assertion fails, so the prefetcher's scheduled work does not
            // outlive the test.
            prefetcher.stop();
        }
    }

    @Test
    public void preserverRenewsLocksAtTheFallbackForMessagesFromIt() {
        // Any batch of NewTtl for this location succeeds with an empty result list, whichever
        // value the flag has.
        when(client.modifyTtl(eq(location), anyListOf(NewTtl.class), anyBoolean())).thenReturn(Observable.<List<MessageIdResult>>just(Collections.emptyList()));
        TestScheduledExecutorService executor = new TestScheduledExecutorService();
        // Time starts at 0 and is tied to the executor the preserver is handed below, so advancing
        // it drives the preserver's scheduled work.
        InvokerTestTimeSupplier timeSupplier = new InvokerTestTimeSupplier(0, executor);
        // Overrides createExecutorService so the preserver schedules on the test executor instead
        // of its own.
        DefaultMessagePreserver preserver = new DefaultMessagePreserver(destination, timeSupplier) {
            @Override
            protected ScheduledExecutorService createExecutorService() {
                return executor;
            }
        };
        AnypointMQMessage message = new AnypointMQMessageBuilder().withMessageId("m").withLockId("l").build();
        // The destination has no fallback configured in this test, so the renewal target must
        // follow this per-message flag.
        message.setPublishedToFallback(true);
        preserver.add(message, 1000L);

        // At 900 ms into a 1000 ms lock, before it would lapse, a renewal must already have been
        // sent.
        timeSupplier.addMilliseconds(900);

        // eq(true) here and never eq(false) below: the lock is renewed only at the fallback, not
        // at the primary destination.
        verify(client).modifyTtl(eq(location), anyListOf(NewTtl.class), eq(true));
        verify(client, never()).modifyTtl(eq(location), anyListOf(NewTtl.class), eq(false));
    }
}
