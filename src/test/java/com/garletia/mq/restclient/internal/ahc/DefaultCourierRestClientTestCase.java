package com.garletia.mq.restclient.internal.ahc;

import com.garletia.mq.restclient.internal.AbstractCourierRestClientTestCase;

/**
 * Runs the inherited client tests against DefaultCourierRestClient, built from the base class's
 * apiUrl() and oAuthCredential.
 */
public class DefaultCourierRestClientTestCase extends AbstractCourierRestClientTestCase {


  @Override
  protected void createClient() throws Exception {
    this.client = new DefaultCourierRestClient(apiUrl(), oAuthCredential, null);
  }
}
