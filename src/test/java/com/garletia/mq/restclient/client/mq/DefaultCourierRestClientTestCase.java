/*
 * Tests the default REST client against local HTTP endpoints. It checks how the constructor splits
 * an api url into a base URI plus default organization and environment ids, and how an empty 404
 * on receive becomes a ResourceNotFoundException. It also checks that a wrapped request sends its
 * replacement Authorization header and a UTF-8 body. Each test gets a fresh Grizzly-backed
 * AsyncHttpClient from setUpHttpClient, which closeHttpClient closes afterwards. createClient
 * hands that same instance to the client under test and calls init before the test uses it.
 */
package com.garletia.mq.restclient.client.mq;

import com.garletia.mq.restclient.client.Request;
import com.garletia.mq.restclient.client.RequestBuilder;
import com.garletia.mq.restclient.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.utils.MockCourierServer;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DefaultCourierRestClientTestCase extends AbstractCourierRestClientTestCase {

    private AsyncHttpClient asyncHttpClient;

    @Before
    public void setUpHttpClient() throws Exception {
        // The same config object goes to both the Grizzly provider and the AsyncHttpClient, so
        // both are built with the any-certificate setting.
        final AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder()
            .setAcceptAnyCertificate(true)
            .build();
        asyncHttpClient = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(config), config);
    }

    @After
    public void closeHttpClient() {
        asyncHttpClient.close();
    }

    @Override
    protected void createClient() throws Exception {
        // The client is built against the 4.x api url, with null as the last constructor argument
        // as in every construction in this class.
        client = new DefaultCourierRestClient(asyncHttpClient, apiUrl4x(), oAuthCredential, null);
        client.init();
    }

    @Test
    public void createClientWithOrgAndEnvUrlShouldPass() throws Exception {
        oAuthCredential = MockCourierServer.OAUTH_CREDENTIALS;
        new MockCourierServer(httpPort, 3, false);
        // The organization and environment path segments must not end up in the base URI; the base
        // URI is checked right after construction, while the default ids are checked only after
        // init.
        String inputUrl =apiUrl3x() + "/organizations/org-id/environments/env-id";
        AbstractCourierRestClient cl = new DefaultCourierRestClient(asyncHttpClient, inputUrl, oAuthCredential, null);
        Assert.assertTrue(cl.getBaseUri().equals(apiUrl3x()));
        cl.init();
        Assert.assertTrue(cl.getDefaultOrganizationId().equals("org-id"));
        Assert.assertTrue(cl.getDefaultEnvironmentId().equals("env-id"));
    }

    @Test
    public void createClientWithApiUrlNoOrgShouldThrowException() throws Exception {
        expectedException.expect(IllegalArgumentException.class);
        expectedException.expectMessage(Matchers.containsString("Invalid api url provided"));

        oAuthCredential = MockCourierServer.OAUTH_CREDENTIALS;
        new MockCourierServer(httpPort, 3, false);
        // A path that lacks the /organizations/.../environments/... shape must be rejected by the
        // constructor itself, since nothing else runs after it.
        String inputUrl =apiUrl3x() + "/blahblahblah";

        new DefaultCourierRestClient(asyncHttpClient, inputUrl, oAuthCredential, null);
    }

    @Test
    public void createClientWithIncorrectApiUrlNoEnvShouldThrowException() throws Exception {
        expectedException.expect(IllegalArgumentException.class);
        expectedException.expectMessage(Matchers.containsString("Invalid api url provided"));

        oAuthCredential = MockCourierServer.OAUTH_CREDENTIALS;
        new MockCourierServer(httpPort, 3, false);
        // An organization without an environment is also invalid; the rule passes whether the
        // constructor or init throws, and any statement after the throw is skipped.
        String inputUrl =apiUrl3x() + "/organizations/org-id";

        AbstractCourierRestClient cl = new DefaultCourierRestClient(asyncHttpClient, inputUrl, oAuthCredential, null);
        Assert.assertTrue(cl.getBaseUri().equals(apiUrl3x()));
        cl.init();
    }

    @Test
    public void throwExceptionIfDestinationDoesNotExist() throws Exception {
        setup(3);
        expectedException.expect(ResourceNotFoundException.class);
        expectedException.expectMessage(Matchers.containsString("An error occurred while executing the operation: RECEIVE MESSAGES"));
        // toBlocking().first() rethrows the error from the receive stream, so the
        // expected-exception rule can match its type and its RECEIVE MESSAGES message.
        server.setCustomReceiveResponse(HttpURLConnection.HTTP_NOT_FOUND, "");
        client.receive(mockDestinationLocation, 0, 0L, 0L, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
    }

    /**
     * regenerateTokenAndRetry wraps the failed request and sets a new Authorization header, which
     * must replace the old one. Bodies go out as UTF-8.
     */
    @Test
    public void wrappedRequestReplacesItsHeaderAndSendsItsBodyAsUtf8() throws Exception {
        // The list is filled on the server's handler thread and read on the test thread, hence the
        // copy-on-write list.
        List<String> received = new CopyOnWriteArrayList<>();
        // Binding to port 0 takes a free port, which is read back through getAddress when the
        // request URL is built.
        HttpServer broker = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        broker.createContext("/", exchange -> {
            // addAll records every Authorization value, so if the old header survived next to the
            // new one the list would hold both and the final contains check would fail.
            received.addAll(exchange.getRequestHeaders().get("Authorization"));
            received.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // A 204 status with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        broker.start();
        try {
            client = new DefaultCourierRestClient(asyncHttpClient, apiUrl4x(), oAuthCredential, null);
            Request request = client.newRequestBuilder().use(RequestBuilder.Method.PUT).to("http://localhost:" + broker.getAddress().getPort())
                    .withHeader("Authorization", "Bearer tok0").withBody("h\u00e9llo \u2713").build();
            // wrap starts from the first request, and the second withHeader must replace its
            // Authorization value. Blocking on first waits for the broker's reply before the
            // finally block stops the broker.
            client.process(client.newRequestBuilder().wrap(request).withHeader("Authorization", "Bearer tok1").build()).toBlocking().first();
        } finally {
            broker.stop(0);
        }
        // contains needs exactly these two entries in this order. The é and the check mark
        // round-trip only if the body is sent as UTF-8, which matches the handler's decoding.
        Assert.assertThat(received, Matchers.contains("Bearer tok1", "h\u00e9llo \u2713"));
    }
}
