/*
 * Adapts the abstract courier client to Ning's AsyncHttpClient. newRequestBuilder wraps a Ning
 * builder whose timeout starts at the default plus the extra receive time. build snapshots it into
 * a RequestBasedRequest. process runs that request inside an Observable, which emits one converted
 * Response and then completes, or passes the transport error on. dispose closes the HTTP client
 * after the parent's cleanup.
 */
package com.garletia.mq.restclient.client.mq;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.client.Request;
import com.garletia.mq.restclient.client.RequestBuilder;
import com.garletia.mq.restclient.client.Response;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

public class DefaultCourierRestClient extends AbstractCourierRestClient {

  private final AsyncHttpClient asyncHttpClient;
  /**
   * Default request timeout in milliseconds, applied to each new builder until waitingUpTo
   * overrides it.
   */
  private final int defaultTimeout = (int) DEFAULT_TIMEOUT_MILLIS + EXTRA_RECEIVE_TIMEOUT;

  public DefaultCourierRestClient(AsyncHttpClient asyncHttpClient, String courierApiUrl, OAuthCredentials oAuthCredentials, String userAgentInfo) {
    super(courierApiUrl, oAuthCredentials, userAgentInfo);
    this.asyncHttpClient = asyncHttpClient;
  }

  @Override
  public void dispose() {
    super.dispose();
    asyncHttpClient.close();
  }

  @Override
  protected RequestBuilder newRequestBuilder() {
    return new RequestBuilder() {
      private com.ning.http.client.RequestBuilder requestBuilder = new com.ning.http.client.RequestBuilder().setRequestTimeout(defaultTimeout);

      @Override
      public RequestBuilder wrap(Request request) {
        // Reuses the Ning builder of a request built here, so later calls change a copy of that
        // request's settings. Any other Request type is ignored and the fresh builder stays in
        // use.
        if (request instanceof RequestBasedRequest) {
          this.requestBuilder = ((RequestBasedRequest) request).requestBuilder;
        }
        return this;
      }

      @Override
      public RequestBuilder use(Method method) {
        requestBuilder.setMethod(method.toString());
        return this;
      }

      @Override
      public RequestBuilder to(String url) {
        requestBuilder.setUrl(url);
        return this;
      }

      @Override
      public RequestBuilder withBody(String body) {
        // Sent as UTF-8, the charset of message bodies.
        requestBuilder.setBody(body).setBodyEncoding(AnypointMQMessage.DEFAULT_BODY_CHARSET.name());
        return this;
      }

      @Override
      public RequestBuilder withHeader(String name, String value) {
        // Replaces a header of the same name, so a wrapped request gets a new Authorization header.
        requestBuilder.setHeader(name, value);
        return this;
      }

      @Override
      public RequestBuilder withFormParam(String name, String value) {
        // Adds instead of replacing, so repeated names send repeated form parameters.
        requestBuilder.addFormParam(name, value);
        return this;
      }

      @Override
      public RequestBuilder withQueryParam(String name, String value) {
        requestBuilder.addQueryParam(name, value);
        return this;
      }

      @Override
      public RequestBuilder waitingUpTo(long duration, TimeUnit unit) {
        // The duration is cut to int milliseconds, which is the type Ning's request timeout takes.
        requestBuilder.setRequestTimeout((int) unit.toMillis(duration));
        return this;
      }

      @Override
      public Request build() {
        // Each build freezes the current builder settings into a separate Ning request.
        return new RequestBasedRequest(requestBuilder);
      }
    };
  }

  /**
   * Keeps the builder next to the built request so that wrap can rebuild from the same settings,
   * for example to retry with a new header.
   */
  class RequestBasedRequest implements Request {
    private final com.ning.http.client.Request request;
    private com.ning.http.client.RequestBuilder requestBuilder;

    public RequestBasedRequest(com.ning.http.client.RequestBuilder requestBuilder) {
      this.requestBuilder = requestBuilder;
      // Built once here, so later changes to the builder do not affect this instance.
      this.request = requestBuilder.build();
    }

    @Override
    public RequestBuilder.Method getMethod() {
      // A method name that the RequestBuilder.Method enum does not have makes valueOf throw
      // IllegalArgumentException.
      return RequestBuilder.Method.valueOf(this.request.getMethod());
    }

    @Override
    public String getUrl() {
      return this.request.getUrl();
    }

    String getRequestId() {
      return this.request.getHeaders().getFirstValue("X-Request-Id");
    }
  }

  private Observable<Response> doProcess(final RequestBasedRequest request) {
    // The request is sent on each subscription, not when the Observable is created, so
    // resubscribing sends it again.
    return Observable.create(new Observable.OnSubscribe<Response>() {
      @Override
      public void call(final Subscriber<? super Response> subscriber) {
        subscriber.onStart();

        asyncHttpClient.executeRequest(request.request, new AsyncCompletionHandler<Void>() {
          @Override
          public Void onCompleted(com.ning.http.client.Response response) throws Exception {
            Response mqResponse = convert(response);
            logProcessSuccess(request, mqResponse);

            // onCompleted runs even if the subscriber's onNext throws, so the stream always ends
            // after the single value.
            try {
              subscriber.onNext(mqResponse);
            } finally {
              subscriber.onCompleted();
            }

            return null;
          }

          @Override
          public void onThrowable(Throwable t) {
            // Transport failures reach the subscriber as onError; HTTP error statuses instead
            // arrive through onCompleted as normal Responses.
            logProcessError(request, t, request.getRequestId());

            subscriber.onError(t);
          }
        });
      }
    });
  }

  private static final Response convert(final com.ning.http.client.Response response) {

    return new Response() {
      @Override
      public String getBody() {
        // A body that cannot be read comes back as null instead of an exception.
        try {
          return response.getResponseBody();
        } catch (IOException e) {
          return null;
        }
      }

      @Override
      public boolean isOk() {
        // Only 2xx counts as OK: 204 passes, while 301 or 404 do not.
        return response.getStatusCode() >= 200 && response.getStatusCode() < 300;
      }

      @Override
      public String getStatusText() {
        return response.getStatusText();
      }

      @Override
      public int getStatusCode() {
        return response.getStatusCode();
      }

      @Override
      public String getHeader(String name) {
        return response.getHeader(name);
      }

      @Override
      public boolean isUnauthorized() {
        return response.getStatusCode() == 401;
      }

    };
  }

  @Override
  protected Observable<Response> process(Request request) {
    // The cast requires a request built by this client's builder; any other Request implementation
    // fails with ClassCastException.
    logProcessStart(request, ((RequestBasedRequest) request).getRequestId());

    return doProcess((RequestBasedRequest) request);
  }

}
