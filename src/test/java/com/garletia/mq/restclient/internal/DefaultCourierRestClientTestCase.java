/*
 * Runs the shared client tests from AbstractCourierRestClientTestCase against
 * DefaultCourierRestClient over an AsyncHttpClient with the Grizzly provider. It adds one test in
 * which a receive answered with 404 must fail with ResourceNotFoundException. That test spies on
 * the HTTP client and intercepts executeRequest. Token requests get a successful JSON auth
 * response, and every other request gets the 404.
 */
package com.garletia.mq.restclient.internal;

import static org.hamcrest.Matchers.containsString;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.garletia.mq.restclient.api.exception.ResourceNotFoundException;
import com.garletia.mq.restclient.internal.ahc.DefaultCourierRestClient;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DefaultCourierRestClientTestCase extends AbstractCourierRestClientTestCase {

  private AsyncHttpClient asyncHttpClient;

  @Before
  public void setUpHttpClient() throws Exception {
    // The same config object is given to both the provider and the client.
    AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder().setAcceptAnyCertificate(false).build();
    asyncHttpClient = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(config), config);
  }

  @Override
  protected void createClient() throws Exception {
    // createClient reads the asyncHttpClient field when it runs, so a spy assigned to that field
    // later affects only clients created afterwards.
    client = new DefaultCourierRestClient(asyncHttpClient, apiUrl(), oAuthCredential, null);
  }

  @Test
  public void throwExceptionIfDestinationDoesNotExist() throws Exception {
    expectedException.expect(ResourceNotFoundException.class);
    // The expected message names the receive operation, so the failure must come from the receive
    // call and not from authentication.
    expectedException.expectMessage(containsString("An error occurred while executing the operation: RECEIVE MESSAGES"));
    com.ning.http.client.Response receiveResponse = mock(com.ning.http.client.Response.class);
    when(receiveResponse.getStatusCode()).thenReturn(404);
    when(receiveResponse.getResponseBody()).thenReturn("");
    com.ning.http.client.Response authResponse = getAuthResponseMock();

    // The spy replaces the field before setup(0), so the stubbed executeRequest is in place for
    // the client used in this test.
    asyncHttpClient = spy(asyncHttpClient);

    when(asyncHttpClient.executeRequest(any(com.ning.http.client.Request.class),
                                        any(AsyncCompletionHandler.class)))
        .thenAnswer(invocationOnMock -> {
          com.ning.http.client.Request request = (com.ning.http.client.Request) invocationOnMock.getArguments()[0];
          AsyncCompletionHandler handler = (AsyncCompletionHandler) invocationOnMock.getArguments()[1];
          // Routing is by URL alone: any URL containing oauth2/token counts as authentication, and
          // every other request receives the 404 response.
          if (request.getUrl().contains("oauth2/token")) {
            return handler.onCompleted(authResponse);
          } else {
            return handler.onCompleted(receiveResponse);
          }
        });

    setup(0);
    // The zero arguments are passed straight to receive; toBlocking().first() rethrows the error
    // emitted by the observable, which the expected-exception rule then matches.
    client.receive(mockDestinationLocation, 0, 0L, 0L).toBlocking().first();
  }

  /**
   * Builds a 200 JSON response holding an access token, a simple_client object with envId and
   * orgId, and a bearer token type, all with placeholder values.
   */
  private com.ning.http.client.Response getAuthResponseMock() throws IOException {
    com.ning.http.client.Response authResponse = mock(com.ning.http.client.Response.class);
    when(authResponse.getStatusCode()).thenReturn(200);
    when(authResponse.getContentType()).thenReturn("application/json");
    when(authResponse.getResponseBody()).thenReturn("{\"access_token\":\"ACCESS_TOKEN_PLACEHOLDER\",\"simple_client\":{\"envId\":\"ENV_ID_PLACEHOLDER\",\"orgId\":\"ORG_ID_PLACEHOLDER\"},\"token_type\":\"bearer\"}");
    return authResponse;
  }
}
