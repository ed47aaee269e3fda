/*
 * Runs the shared client test cases against a DefaultCourierRestClient that sends its requests
 * through an AsyncHttpClient with the Grizzly provider.
 */
package com.garletia.mq.restclient.internal.ahc;

import com.garletia.mq.restclient.internal.AbstractCourierRestClientTestCase;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;

public class DefaultCourierRestClientTestCase extends AbstractCourierRestClientTestCase {


  @Override
  protected void createClient() throws Exception {
    AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder().build();
    // The API URL and OAuth credential come from the superclass.
    this.client = new DefaultCourierRestClient(new AsyncHttpClient(new GrizzlyAsyncHttpProvider(config), config), apiUrl(), oAuthCredential, null);
  }
}
