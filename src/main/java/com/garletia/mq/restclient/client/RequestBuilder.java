package com.garletia.mq.restclient.client;

import java.util.concurrent.TimeUnit;

/**
 * Builds a {@link Request} for the HTTP transport of a client.
 */
public interface RequestBuilder {

    enum Method { GET, POST, PUT, DELETE, PATCH }

    /**
     * Continues building from an existing request, e.g. to replace a header before resending it.
     */
    RequestBuilder wrap(Request request);

    RequestBuilder use(Method method);

    RequestBuilder to(String url);

    RequestBuilder withBody(String body);

    RequestBuilder withHeader(String name, String value);

    RequestBuilder withFormParam(String name, String value);

    RequestBuilder withQueryParam(String name, String value);

    RequestBuilder waitingUpTo(long duration, TimeUnit unit);

    Request build();
}
