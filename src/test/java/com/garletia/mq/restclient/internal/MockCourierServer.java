/*
 * Embedded Jetty server that stands in for the messaging REST API in client tests. Each request is
 * keyed as "METHOD:path" and matched against a fixed map of canned handlers; any key not in the
 * map gets 400. Handlers check the User-Agent header, the bearer token and the exact request body,
 * then write a preset status and body. A CountDownLatch sized to the expected number of requests
 * makes handle reject any request beyond that number and makes stop() fail if too few arrived.
 * setFailAuthOnNextRequest arms a one-shot flag that turns the next secured request into a 401.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.api.AnypointMqMessageBuilder;
import com.garletia.mq.restclient.impl.OAuthCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.hamcrest.Matchers;
import org.junit.Assert;

public class MockCourierServer {


  /**
   * One shared instance is safe to reuse because per-request status and body live in a fresh
   * HandlerContext.
   */
  public static final BadRequestHandler BAD_REQUEST_HANDLER = new BadRequestHandler();

  public static final String ACCESS_TOKEN             = "dummy-access-token";

  public static final String DESTINATION_NAME         = "some-destination";

  public static final String CLIENT_ID                = "client-id";
  public static final String CLIENT_SECRET            = "client-secret";

  public static final OAuthCredentials OAUTH_CREDENTIALS = new OAuthCredentials(CLIENT_ID, CLIENT_SECRET);

  /**
   * Every URL constant is a lookup key in the form built by handle: the HTTP method, a colon, then
   * the request path.
   */
  public static final String AUTHORIZE_URL          = "POST:/api/authorize";
  /**
   * SecuredHandler accepts only an Authorization header of "Bearer " plus the token returned here.
   */
  public static final String AUTHORIZE_RESPONSE_JSON = String.format("{\"access_token\": \"%s\", \"token_type\":\"bearer\"}", ACCESS_TOKEN);


  public static final String MESSAGE_ID               = "someMessageId";
  public static final String LOCK_ID                  = "someLockId";
  public static final String MESSAGE_PAYLOAD          = "This is a message payload";


  public static final String SEND_URL = "PUT:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages/someMessageId";
  /**
   * Compared with the received body by exact string equality, so it must match what JsonUtils
   * produces for the same message.
   */
  public static final String SEND_REQUEST = messageAsJson("");
  public static final String SEND_RESPONSE_JSON = successResponseForMessage("Send", "");

  public static final String SEND_BATCH_URL = "PUT:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages";
  /**
   * Three messages with suffixes 0, 1 and 2, joined by commas with no spaces.
   */
  public static final String SEND_BATCH_REQUEST = String.format("[%s,%s,%s]", messageAsJson("0"), messageAsJson("1"), messageAsJson("2"));
  public static final String SEND_BATCH_RESPONSE_JSON = String.format("[\n" +
      "%s,\n" +
      "%s,\n" +
      "%s]"
      , successResponseForMessage("Send", "0")
      , successResponseForMessage("Send", "1")
      , successResponseForMessage("Send", "2"));

  /**
   * Builds a message whose id is MESSAGE_ID plus the suffix, e.g. "someMessageId0", with a fixed
   * lock id, body, header and property, and serialises it with JsonUtils.
   */
  private static final String messageAsJson(String suffix) {
    AnypointMqMessageBuilder messageBuilder = new AnypointMqMessageBuilder();
    messageBuilder.withMessageId(MESSAGE_ID + suffix);
    messageBuilder.withLockId("Some lock id");
    messageBuilder.withBody("Some body");
    messageBuilder.addHeader("Some Header", "Some Header value");
    messageBuilder.addProperty("Some Property", "Some Property value");

    return JsonUtils.toJson(messageBuilder.build());
  }

  /**
   * For example ("Send", "0") gives messageId "someMessageId0", status "successful" and
   * statusMessage "Send operation successful".
   */
  private static final String successResponseForMessage(String op, String suffix) {
    return String.format(
        "{\n" +
            "  \"messageId\": \"%s\",\n" +
            "  \"status\": \"successful\",\n" +
            "  \"statusMessage\": \"%s operation successful\"\n"+
            "}",
        MESSAGE_ID + suffix, op);
  }


  public static final String RECEIVE_URL = "GET:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages";
  public static final String RECEIVE_REQUEST = "";
  /**
   * The single returned message carries MESSAGE_ID and LOCK_ID, the same ids that appear in the
   * ack, nack and lock URLs below.
   */
  public static final String RECEIVE_RESPONSE_JSON = String.format(
      "[\n" +
          "  {\n" +
          "    \"headers\": {\n" +
          "      \"messageId\": \"%s\",\n" +
          "      \"lockId\": \"%s\"\n" +
          "    },\n" +
          "    \"properties\": {\n" +
          "      \"anotherUserDefinedProperty\": \"Random stuff\",\n" +
          "      \"userDefinedProperty\": \"User defined stuff\"\n" +
          "    },\n" +
          "    \"body\": \"%s\"\n" +
          "  }\n" +
          "]"
      , MESSAGE_ID, LOCK_ID, MESSAGE_PAYLOAD);


  public static final String ACK_URL = "DELETE:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages/someMessageId";
  public static final String ACK_REQUEST = "{\"lockId\":\"someLockId\"}";
  public static final String ACK_RESPONSE_JSON = successResponseForMessage("Acknowledgement", "");

  public static final String ACK_BATCH_URL = "DELETE:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages";
  public static final String ACK_BATCH_REQUEST =    String.format("[%s,%s,%s]",    ackRequestForMessage("0"), ackRequestForMessage("1"), ackRequestForMessage("2"));
  public static final String ACK_BATCH_RESPONSE_JSON =   String.format("[\n" +
      "%s,\n" +
      "%s,\n" +
      "%s]"
      , successResponseForMessage("Acknowledgement", "0")
      , successResponseForMessage("Acknowledgement", "1")
      , successResponseForMessage("Acknowledgement", "2"));


  /**
   * Single nack goes to the message's lock path and expects an empty body.
   */
  public static final String NACK_URL = "DELETE:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages/someMessageId/locks/someLockId";
  public static final String NACK_REQUEST = "";
  public static final String NACK_RESPONSE_JSON = ACK_RESPONSE_JSON;

  public static final String NACK_BATCH_URL = "DELETE:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages/locks";
  public static final String NACK_BATCH_REQUEST = ACK_BATCH_REQUEST;
  public static final String NACK_BATCH_RESPONSE_JSON = ACK_BATCH_RESPONSE_JSON;


  public static final String NEW_TTL_URL = "PATCH:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages/someMessageId/locks/someLockId";
  /**
   * The single request sends ttl as the quoted string "1000", while the batch request below uses
   * the number 1000; bodies must match these texts exactly.
   */
  public static final String NEW_TTL_REQUEST = "{\"ttl\":\"1000\"}";
  public static final String NEW_TTL_RESPONSE_JSON = successResponseForMessage("Acknowledgement", "");

  public static final String NEW_TTL_BATCH_URL = "PATCH:/api/organizations/no-org/environments/no-env/destinations/some-destination/messages/locks";
  public static final String NEW_TTL_BATCH_REQUEST =
      "[{\"ttl\":1000,\"messageId\":\"someMessageId0\",\"lockId\":\"someLockId0\"},{\"ttl\":1000,\"messageId\":\"someMessageId1\",\"lockId\":\"someLockId1\"},{\"ttl\":1000,\"messageId\":\"someMessageId2\",\"lockId\":\"someLockId2\"}]";
  public static final String NEW_TTL_BATCH_RESPONSE_JSON = ACK_BATCH_RESPONSE_JSON;


  /**
   * For example "1" gives {"messageId":"someMessageId1","lockId":"someLockId1"}.
   */
  private static final String ackRequestForMessage(String suffix) {
    return String.format("{\"messageId\":\"someMessageId%s\",\"lockId\":\"someLockId%s\"}", suffix, suffix);
  }

  private Server    server;
  /**
   * Starts at expectedRequests and counts down once per fully handled request.
   */
  private CountDownLatch latch;

  /**
   * Read and cleared with getAndSet in handle, so it affects exactly one incoming request,
   * whichever handler gets it.
   */
  private AtomicBoolean failAuthOnNextRequest = new AtomicBoolean(false);

  /**
   * The server starts listening before the constructor returns.
   */
  public MockCourierServer(int port, int expectedRequests) throws Exception {
    latch = new CountDownLatch(expectedRequests);
    server = new Server(port);
    server.setHandler(new MockHandler());
    server.start();
  }

  /**
   * A count still above zero after stopping means fewer requests arrived than expected, and the
   * message gives how many were missing.
   */
  public void stop() throws Exception {
    server.stop();
    if (latch.getCount() > 0) {
      throw new RuntimeException("Too few requests received. Expected " + latch.getCount() + " more request(s).");
    }
  }


  class MockHandler extends AbstractHandler {
    Map<String, CustomHandler> responseMap = new HashMap<>();

    public MockHandler() {
      responseMap.put(AUTHORIZE_URL, new AuthorizeHandler());

      responseMap.put(RECEIVE_URL, new ReceiveHandler());
      responseMap.put(SEND_URL, new SecuredHandler(SEND_REQUEST, SEND_RESPONSE_JSON));
      responseMap.put(SEND_BATCH_URL, new SecuredHandler(SEND_BATCH_REQUEST, SEND_BATCH_RESPONSE_JSON));
      responseMap.put(ACK_URL, new SecuredHandler(ACK_REQUEST, ACK_RESPONSE_JSON));
      responseMap.put(ACK_BATCH_URL, new SecuredHandler(ACK_BATCH_REQUEST, ACK_BATCH_RESPONSE_JSON));
      responseMap.put(NACK_URL, new SecuredHandler(NACK_REQUEST, NACK_RESPONSE_JSON));
      responseMap.put(NACK_BATCH_URL, new SecuredHandler(NACK_BATCH_REQUEST, NACK_BATCH_RESPONSE_JSON));

      responseMap.put(NEW_TTL_URL, new SecuredHandler(NEW_TTL_REQUEST, NEW_TTL_RESPONSE_JSON));
      responseMap.put(NEW_TTL_BATCH_URL, new SecuredHandler(NEW_TTL_BATCH_REQUEST, NEW_TTL_BATCH_RESPONSE_JSON));

    }

    /**
     * Synchronized, so requests are handled one at a time; a long ReceiveHandler wait holds this
     * lock and delays every other request.
     */
    public synchronized void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {
      // Rejects a request once the expected number has already been handled.
      if (latch.getCount() <= 0) {
        throw new ServletException("Too many request received");
      }

      // For example a GET on ".../destinations/some-destination/messages" gives the RECEIVE_URL
      // key.
      final String key = baseRequest.getMethod() + ":" + target;
      CustomHandler customHandler = responseMap.get(key);

      final HandlerContext context = customHandler != null
          ? customHandler.createHandlerContext()
          : BAD_REQUEST_HANDLER.createHandlerContext();
      // The flag is consumed even when the request goes to a handler that never reads failAuth,
      // such as the authorize or bad-request handler.
      context.failAuth = failAuthOnNextRequest.getAndSet(false);
      context.server = server;
      if (customHandler != null) {
        customHandler.handle(request, response, context);
      } else {
        BAD_REQUEST_HANDLER.handle(request, response, context);
      }
      // The latch is decremented only after the handler returns, so a request whose handler throws
      // is not counted.
      baseRequest.setHandled(true);
      latch.countDown();
    }
  }

  public void setFailAuthOnNextRequest(boolean failAuthOnNextRequest) {
    this.failAuthOnNextRequest.set(failAuthOnNextRequest);
  }

  /**
   * Per-request copy of a handler's default status and body, which subclasses overwrite to send a
   * 401 without changing the shared handler.
   */
  static class HandlerContext {
    private int status = HttpServletResponse.SC_OK;
    private String body;
    private boolean failAuth = false;
    private Server server;

    public HandlerContext(int status, String body) {
      this.status = status;
      this.body = body;
    }

  }

  static class CustomHandler {
    private final int defaultStatusResponse;
    private final String defaultBodyResponse;

    public CustomHandler(int defaultStatusResponse, String defaultBodyResponse) {
      this.defaultStatusResponse = defaultStatusResponse;
      this.defaultBodyResponse = defaultBodyResponse;
    }

    public HandlerContext createHandlerContext() {
      return new HandlerContext(this.defaultStatusResponse, this.defaultBodyResponse);
    }

    /**
     * The User-Agent assertion throws on the server thread when the header differs, and the body
     * is sent with content type text/html even when it is JSON.
     */
    public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
      Assert.assertThat(request.getHeader("User-Agent"), Matchers.is("Mule Anypoint MQ/" + Utils.getUserAgentVersion()));
      response.setContentType("text/html");
      response.setStatus(context.status);
      try {
        response.getWriter().print(context.body);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }



  /**
   * Returns the token only if the client_id and client_secret request parameters match the
   * constants; otherwise it sends 401 with an HTML body.
   */
  static class AuthorizeHandler extends CustomHandler {
    public AuthorizeHandler() {
      super(HttpServletResponse.SC_OK, AUTHORIZE_RESPONSE_JSON);
    }

    public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
      boolean authOk = CLIENT_ID.equals(request.getParameter("client_id")) && CLIENT_SECRET.equals(request.getParameter("client_secret"));
      if(!authOk) {
        context.status = HttpServletResponse.SC_UNAUTHORIZED;
        context.body = "<h1>Unauthorized</h1>";
      }
      super.handle(request, response, context);
    }
  }

  static class SecuredHandler extends CustomHandler {
    private final String expectedRequest;

    public SecuredHandler(String expectedRequest, String body) {
      super(HttpServletResponse.SC_OK, body);
      this.expectedRequest = expectedRequest;
    }

    /**
     * The body is still checked after the status is set to 401, so a wrong body throws even on an
     * unauthorized request.
     */
    public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
      boolean hasAccessToken = ("Bearer " + ACCESS_TOKEN).equals(request.getHeader("Authorization"));
      if(context.failAuth || !hasAccessToken) {
        context.status = HttpServletResponse.SC_UNAUTHORIZED;
        context.body = "<h1>Unauthorized</h1>";
      }
      // A null expectation skips the body check, while an empty string requires an empty body.
      if(expectedRequest!= null) {
        String receivedRequest = getContent(request);
        if (!expectedRequest.equals(receivedRequest)) {
          throw new RuntimeException(String.format("Unexpected request received.\nExpected: %s\nReceived: %s", expectedRequest, receivedRequest));
        }
      }
      super.handle(request, response, context);
    }

    private String getContent(HttpServletRequest request) {

      try {
        return Utils.toString(request.getInputStream());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Expects an empty request body and returns RECEIVE_RESPONSE_JSON.
   */
  static class ReceiveHandler extends SecuredHandler {
    public ReceiveHandler() {
      super("", RECEIVE_RESPONSE_JSON);
    }

    public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
      String[] poolingTimeParameter = request.getParameterMap().get("poolingTime");
      // Only a single poolingTime value of exactly "1234" triggers the long wait.
      if (poolingTimeParameter != null && poolingTimeParameter.length == 1 && poolingTimeParameter[0].equals("1234")) {
        // Long wait: up to 20 seconds or until the server stops
        try {
          long t0 = System.currentTimeMillis();
          // Checks every 200 ms, so stopping the server ends the wait early; otherwise it ends
          // after 20000 ms.
          while(System.currentTimeMillis() - t0 < 20000 && context.server.isRunning()) {
            Thread.sleep(200);
          }
        } catch (InterruptedException e) {
        }
      }
      super.handle(request, response, context);
    }
  }

  /**
   * Its defaults give 400 with an HTML body for any method and path not in the map.
   */
  static class BadRequestHandler extends CustomHandler {
    public BadRequestHandler() {
      super(HttpServletResponse.SC_BAD_REQUEST, "<h1>Bad Request</h1>");
    }
  }

}
