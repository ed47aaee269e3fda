/*
 * Runs the factory-built client against a MockCourierServer on a local port. Each test first calls
 * locateDestination, which starts the server, creates and initialises a client and resolves the
 * mock's destination by name, keeping server and client in fields for tearDown. One test sends,
 * receives and acks on that destination directly; the other starts a ScheduledPrefetcher on it and
 * reads through a PrefetchedDestination. tearDown stops any prefetcher, then disposes the client
 * and stops the server, so every test must call locateDestination first.
 */
package com.garletia.mq.restclient.internal.client;

import static com.garletia.mq.restclient.client.mq.AbstractCourierRestClient.MAX_RETRIES;
import static com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage.DEFAULT_BODY_CHARSET;
import static org.apache.commons.io.IOUtils.toInputStream;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.garletia.mq.restclient.api.AnypointMQClientFactory;
import com.garletia.mq.restclient.api.AnypointMqClient;
import com.garletia.mq.restclient.circuit.impl.NoOpCircuitBreaker;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.DestinationLocator;
import com.garletia.mq.restclient.internal.MessagePreserver;
import com.garletia.mq.restclient.internal.impl.PrefetchedDestination;
import com.garletia.mq.restclient.internal.impl.ScheduledPrefetcher;
import com.garletia.mq.restclient.utils.MockCourierServer;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * The client as a caller gets it from the factory, against the mock broker: service registry and
 * token at init, then the calls of each test.
 */
public class DefaultAnypointMqClientTestCase {

    /**
     * nextInt(30000) yields 0 to 29999, so the port lies between 10000 and 39999 and is drawn anew
     * for each test instance.
     */
    private final int httpPort = new Random().nextInt(30000) + 10000;
    private MockCourierServer server;
    private AnypointMqClient client;
    /**
     * Only the prefetch test sets this, so it stays null in the other test and tearDown skips it.
     */
    private ScheduledPrefetcher prefetcher;

    @After
    public void tearDown() throws Exception {
        if (prefetcher != null) {
            // Stopped first, while the client and server it fetches through are still running.
            prefetcher.stop();
        }
        client.dispose();
        server.stop();
    }

    private Destination locateDestination(int expectedRequests) throws Exception {
        // expectedRequests goes straight to the mock server: 5 for the send, receive and ack test,
        // 4 for the prefetch test.
        server = new MockCourierServer(httpPort, expectedRequests, false);
        client = AnypointMQClientFactory.getDefault().createClient(
                "http://localhost:" + httpPort + "/api/v1/organizations/no-org/environments/no-env", MockCourierServer.OAUTH_CREDENTIALS, null);
        client.init();
        DestinationLocator locator = client.createDestinationLocator();
        return locator.getDestination(locator.getDestinationLocation(MockCourierServer.DESTINATION_NAME));
    }

    @Test
    public void sendReceiveAndAckThroughTheLocatedDestination() throws Exception {
        Destination destination = locateDestination(5);
        AnypointMQMessage message = destination.newMessageBuilder()
                .withMessageId(MockCourierServer.MESSAGE_ID)
                .withLockId("Some lock id")
                .withBody(toInputStream("Some body", DEFAULT_BODY_CHARSET))
                .addHeader("Some Header", "Some Header value")
                .addProperty("Some Property", "Some Property value")
                .build();

        assertThat(destination.send(message, false, MAX_RETRIES).getValue().isSuccess(), is(true));
        // get(0) needs at least one message, and the body is checked against the mock server's
        // payload, not the body sent above.
        AnypointMQMessage received = destination.receive().getValue().get(0);
        assertThat(received.getBodyAsString(), is(MockCourierServer.MESSAGE_PAYLOAD));
        assertThat(destination.ack(new Lock(received), false).getValue().isSuccess(), is(true));
    }

    @Test
    public void prefetcherServesTheLocatedDestination() throws Exception {
        Destination destination = locateDestination(4);
        MessagePreserver preserver = mock(MessagePreserver.class);
        // A one-message buffer and a long period: after the first fetch fills it, nothing else is
        // fetched during the test.
        prefetcher = new ScheduledPrefetcher(destination, 1, 120000L, 60000L, preserver, new NoOpCircuitBreaker(), 1000);
        prefetcher.start();
        // Waits up to 5000 ms for the preserver to get a message with 120000L, the value passed
        // second to the prefetcher.
        verify(preserver, timeout(5000)).add(any(AnypointMQMessage.class), eq(120000L));

        Destination prefetched = new PrefetchedDestination(destination, prefetcher);
        AnypointMQMessage received = prefetched.receive().getValue().get(0);
        assertThat(received.getMessageId(), is(MockCourierServer.MESSAGE_ID));
        // The ack passes the received message's own getPublishedToFallback flag instead of a fixed
        // false.
        assertThat(prefetched.ack(new Lock(received), received.getPublishedToFallback()).getValue().isSuccess(), is(true));
    }
}
