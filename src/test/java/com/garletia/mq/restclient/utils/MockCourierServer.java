/*
 * Fakes the message service's REST API over Jetty for client tests. The constructor starts a
 * server whose single handler builds a "METHOD:path" key for each request and looks it up in a
 * route map. The route's handler asserts the User-Agent, may check the bearer token and the exact
 * request body, then writes a fixed status and body. A latch counts the expected requests: handle
 * throws once it reaches zero, and stop() throws if it has not. Tests steer the next request with
 * one-shot flags that the next counted request clears whatever its route, and they can read back
 * the last two X-Request-Id headers.
 */
package com.garletia.mq.restclient.utils;

import static java.lang.String.format;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.hamcrest.Matchers;
import org.junit.Assert;

public class MockCourierServer
{

    /**
     * One shared instance answers every unmatched key with 400. It keeps no per-request state,
     * because status and body live in each request's HandlerContext.
     */
    public static final BadRequestHandler BAD_REQUEST_HANDLER = new BadRequestHandler();
    public static final String ACCESS_TOKEN = "dummy-access-token";
    public static final String DESTINATION_NAME="some-destination";
    private static final String ORGANIZATION_ID = "no-org";
    private static final String ENVIRONMENT_ID = "no-env";
    public static final String CLIENT_ID = "client-id";
    public static final String CLIENT_SECRET = "client-secret";
    public final static OAuthCredentials OAUTH_CREDENTIALS = new OAuthCredentials(CLIENT_ID, CLIENT_SECRET);
    public static final String CONNECTED_APP_CLIENT_ID = "conn-app-client-id";
    public static final String CONNECTED_APP_CLIENT_SECRET = "conn-app-client-secret";
    public static final OAuthCredentials CONN_APP_OAUTH_CREDENTIALS = new OAuthCredentials(CONNECTED_APP_CLIENT_ID, CONNECTED_APP_CLIENT_SECRET);

    /**
     * Every *_URL constant is a route key in the same "METHOD:path" form that MockHandler.handle
     * builds from the request method and target, so the two must stay in step.
     */
    public static final String SERVICE_REGISTRY_URL = "GET:/api/v1/serviceRegistry";
    /**
     * ServiceRegistryHandler fills in the server's own port, so the client's authentication server
     * is this same server under /accounts, where the OAuth token routes live.
     */
    public static final String SERVICE_REGISTRY_RESPONSE_JSON_TEMPLATE = "  {\n" +
            "    \"authenticationServer\": {\n" +
            "      \"url\": \"http://localhost:%d/accounts\"\n" +
            "    }\n" +
            "  }\n";

    public static final String OAUTH2_TOKEN_URL ="POST:/accounts/oauth2/token";
    public static final String CONNECTED_APP_OAUTH2_TOKEN_URL ="POST:/accounts/api/v2/oauth2/token";
    /**
     * The bearer token returned here is the one SecuredHandler requires, as "Bearer
     * dummy-access-token", on every message route.
     */
    public static final String OAUTH2_TOKEN_RESPONSE_JSON = String.format("{\"access_token\": \"%s\", \"token_type\":\"bearer\"}", ACCESS_TOKEN);
    public static final String API_ME_URL = "GET:/accounts/api/me";
    /**
     * The client, environment and org ids embedded here are the same ones used to build the
     * message route paths below.
     */
    public static final String API_ME_RESPONSE_JSON = String.format("  {\n" +
            "    \"client\": {\n" +
            "      \"client_id\": \"%s\",\n" +
            "      \"name\": \"%s\",\n" +
            "      \"redirect_uris\": [\n" +
            "        \"%s\"\n" +
            "      ],\n" +
            "      \"grant_types\": [\n" +
            "        \"client_credentials\",\n" +
            "        \"authorization_code\"\n" +
            "      ],\n" +
            "      \"properties\" : {\n" +
            "        \"environment\": \"%s\"\n" +
            "      },\n" +
            "      \"org_id\": \"%s\"\n" +
            "    }\n" +
            "  }\n", CLIENT_ID, "clientIdName", "someRedirectUri", ENVIRONMENT_ID, ORGANIZATION_ID);

    public static final String MESSAGE_ID="someMessageId";
    public static final String LOCK_ID="someLockId";
    public static final String MESSAGE_PAYLOAD="This is a message payload";
    /**
     * The single-message routes end in the message id, while the batch routes stop at /messages or
     * /messages/locks.
     */
    public static final String SEND_URL="PUT:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages/"+MESSAGE_ID;

    /**
     * SecuredHandler compares this body as an exact string, so the client's JSON serialization
     * must match JsonUtils output exactly, including field order.
     */
    public static final String SEND_REQUEST= messageAsJson("");
    public static final String SEND_RESPONSE_JSON = successResponseForMessage("Send", "");
    public static final String SEND_BATCH_URL="PUT:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages";
    /**
     * Three messages whose ids carry the suffixes 0, 1 and 2, for example someMessageId0.
     */
    public static final String SEND_BATCH_REQUEST = format("[%s,%s,%s]", messageAsJson("0"), messageAsJson("1"), messageAsJson("2"));
    public static final String SEND_BATCH_RESPONSE_JSON =format("[\n%s,\n%s,\n%s]", successResponseForMessage("Send", "0"), successResponseForMessage("Send", "1"), successResponseForMessage("Send", "2"));

    public static final String RECEIVE_URL="GET:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages";
    public static final String RECEIVE_REQUEST="";
    /**
     * One message whose headers carry MESSAGE_ID and LOCK_ID, with three user properties, one of
     * them the number 500.
     */
    public static final String RECEIVE_RESPONSE_JSON =
            format("[\n"+
                    "  {\n" +
                    "    \"headers\": {\n" +
                    "      \"messageId\": \"%s\",\n" +
                    "      \"lockId\": \"%s\"\n" +
                    "    },\n" +
                    "    \"properties\": {\n" +
                    "      \"anotherUserDefinedProperty\": \"Random stuff\",\n" +
                    "      \"numericUserDefinedProperty\": 500,\n" +
                    "      \"userDefinedProperty\": \"User defined stuff\"\n" +
                    "    },\n" +
                    "    \"body\": \"%s\"\n" +
                    "  }\n" +
                    "]",
            MESSAGE_ID, LOCK_ID, MESSAGE_PAYLOAD);

    public static final String ACK_URL="DELETE:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages/"+MESSAGE_ID;
    public static final String ACK_REQUEST="{\"lockId\":\""+LOCK_ID+"\"}";
    public static final String ACK_RESPONSE_JSON = successResponseForMessage("Acknowledgement", "");
    public static final String ACK_BATCH_URL="DELETE:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages";
    /**
     * Each entry pairs suffixed ids, for example
     * {"messageId":"someMessageId0","lockId":"someLockId0"}.
     */
    public static final String ACK_BATCH_REQUEST = format("[%s,%s,%s]", ackRequestForMessage("0"), ackRequestForMessage("1"), ackRequestForMessage("2"));
    public static final String ACK_BATCH_RESPONSE_JSON =format("[\n%s,\n%s,\n%s]", successResponseForMessage("Acknowledgement", "0"), successResponseForMessage("Acknowledgement", "1"), successResponseForMessage("Acknowledgement", "2"));

    /**
     * The nack routes address the lock under /locks. Their responses reuse the ack JSON, so the
     * statusMessage reads "Acknowledgement operation successful".
     */
    public static final String NACK_URL = "DELETE:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages/"+MESSAGE_ID+"/locks/"+LOCK_ID;
    public static final String NACK_REQUEST = "";
    public static final String NACK_RESPONSE_JSON = ACK_RESPONSE_JSON;
    public static final String NACK_BATCH_URL = "DELETE:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages/locks";
    public static final String NACK_BATCH_REQUEST = ACK_BATCH_REQUEST;
    public static final String NACK_BATCH_RESPONSE_JSON = ACK_BATCH_RESPONSE_JSON;

    public static final String NEW_TTL_URL = "PATCH:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages/"+MESSAGE_ID+"/locks/"+LOCK_ID;
    /**
     * Here ttl is a JSON string, while the batch body below uses the number 1000. The comparison
     * is exact, so each form must match what the client sends.
     */
    public static final String NEW_TTL_REQUEST = "{\"ttl\":\"1000\"}";
    public static final String NEW_TTL_RESPONSE_JSON = successResponseForMessage("Acknowledgement", "");
    public static final String NEW_TTL_BATCH_URL = "PATCH:/api/v1/organizations/"+ORGANIZATION_ID+"/environments/"+ENVIRONMENT_ID+"/destinations/"+DESTINATION_NAME+"/messages"+"/locks";
    public static final String NEW_TTL_BATCH_REQUEST = "[" +
            "{\"ttl\":1000,\"messageId\":\"someMessageId0\",\"lockId\":\"someLockId0\"}," +
            "{\"ttl\":1000,\"messageId\":\"someMessageId1\",\"lockId\":\"someLockId1\"}," +
            "{\"ttl\":1000,\"messageId\":\"someMessageId2\",\"lockId\":\"someLockId2\"}" +
            "]";
    public static final String NEW_TTL_BATCH_RESPONSE_JSON = ACK_BATCH_RESPONSE_JSON;

    /**
     * Only the message id changes with the suffix. Lock id, body, header and property are fixed,
     * and the body is encoded with the message class's default charset.
     */
    private static String messageAsJson(String suffix) {
        AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();
        messageBuilder.withMessageId(MESSAGE_ID+suffix);
        messageBuilder.withLockId("Some "+"lock id");
        messageBuilder.withBody(IOUtils.toInputStream("Some "+"body", AnypointMQMessage.DEFAULT_BODY_CHARSET));
        messageBuilder.addHeader("Some Header", "Some Header value");
        messageBuilder.addProperty("Some Property", "Some Property value");
        return JsonUtils.toJson(messageBuilder.build());
    }

    /**
     * For example, ("Send", "1") gives messageId someMessageId1 and statusMessage "Send operation
     * successful".
     */
    private static String successResponseForMessage(String op, String suffix) {
        return format("{\n" +
                "  \"messageId\": \"%s\",\n" +
                "  \"status\": \"successful\",\n" +
                "  \"statusMessage\": \"%s operation successful\"\n" +
                "}", MESSAGE_ID+suffix, op);
    }

    /**
     * The suffix goes on both ids, so entry n pairs someMessageIdn with someLockIdn.
     */
    private static String ackRequestForMessage(String suffix) {
        return String.format("{\"messageId\":\"%s\",\"lockId\":\"%s\"}", MESSAGE_ID+suffix, LOCK_ID+suffix);
    }

    private Server server;
    /**
     * Starts at expectedRequests. It counts down once for each request that completes handle
     * without throwing.
     */
    private CountDownLatch latch;
    /**
     * These are atomic because the test thread sets them and Jetty's request thread reads and
     * clears them.
     */
    private AtomicBoolean failAuthOnNextRequest = new AtomicBoolean(false);
    private AtomicBoolean hasCustomReceiveResponse= new AtomicBoolean(false);
    private int customReceiveResponseStatusCode;
    private String customReceiveResponseBody;
    /**
     * Unlike the atomic flags, this is not one-shot: every service-registry request fails while it
     * is true.
     */
    private boolean failOnServiceRegistryRequest = false;
    /**
     * Updated only when the request carries X-Request-Id, so requests without the header leave
     * both slots unchanged.
     */
    private String lastRequestId;
    private String secondLastRequestId;

    /**
     * The port is used twice: to bind the server and, through MockHandler, to build the
     * service-registry answer.
     */
    public MockCourierServer(int port, int expectedRequests, boolean failOnServiceRegistryRequest) throws Exception{
        this.latch = new CountDownLatch(expectedRequests);
        this.server = new Server(port);
        this.server.setHandler(new MockHandler(port));
        this.server.start();
        this.failOnServiceRegistryRequest = failOnServiceRegistryRequest;
    }

    public String getLastRequestId(){
        return lastRequestId;
    }

    public String getSecondLastRequestId(){
        return secondLastRequestId;
    }

    /**
     * Stops the server first, then checks the count. For example, with 3 expected requests and 1
     * received, the message says 2 more.
     */
    public void stop() throws Exception{
        server.stop();
        if (latch.getCount() >0){
            throw new RuntimeException("Too few requests received. Expected "+latch.getCount()+" more request(s).");
        }
    }

    /**
     * An inner class, so it can read the latch, the flags, the server and the request-id fields of
     * the enclosing instance.
     */
    class MockHandler extends AbstractHandler {

        /**
         * Built once in the constructor. Any key not in the map falls through to
         * BAD_REQUEST_HANDLER.
         */
        Map<String, CustomHandler> responseMap = new HashMap<>();

        public MockHandler(int serverPort) {
            this.responseMap.put(OAUTH2_TOKEN_URL, new Oauth2TokenHandler() );
            this.responseMap.put(CONNECTED_APP_OAUTH2_TOKEN_URL, new ConnAppOauth2TokenHandler() );

            this.responseMap.put(SERVICE_REGISTRY_URL, new ServiceRegistryHandler(serverPort) );

            this.responseMap.put(RECEIVE_URL, new ReceiveHandler());

            this.responseMap.put(SEND_URL, new SecuredHandler(SEND_REQUEST, SEND_RESPONSE_JSON));

            this.responseMap.put(SEND_BATCH_URL, new SecuredHandler(SEND_BATCH_REQUEST, SEND_BATCH_RESPONSE_JSON));

            // Same body as ACK_REQUEST.
            this.responseMap.put(ACK_URL, new SecuredHandler("{\"lockId\":\""+LOCK_ID+"\"}", ACK_RESPONSE_JSON));

            this.responseMap.put(ACK_BATCH_URL, new SecuredHandler(ACK_BATCH_REQUEST, ACK_BATCH_RESPONSE_JSON));

            // A single nack must arrive with an empty body.
            this.responseMap.put(NACK_URL, new SecuredHandler("", NACK_RESPONSE_JSON));

            this.responseMap.put(NACK_BATCH_URL, new SecuredHandler(NACK_BATCH_REQUEST, NACK_BATCH_RESPONSE_JSON));

            this.responseMap.put(NEW_TTL_URL, new SecuredHandler("{\"ttl\":\"1000\"}", NEW_TTL_RESPONSE_JSON));

            this.responseMap.put(NEW_TTL_BATCH_URL, new SecuredHandler(NEW_TTL_BATCH_REQUEST, NEW_TTL_BATCH_RESPONSE_JSON));
        }

        @Override
        public synchronized void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response ) throws ServletException {
            // An extra request fails here, before it can clear any one-shot flag or change the
            // request-id history.
            if(latch.getCount() <= 0){
                throw new ServletException("Too many request received");
            }

            // A two-slot history: the previous last id moves to the second slot.
            String requestId = request.getHeader("X-Request-Id");
            if (requestId != null){
                secondLastRequestId = lastRequestId;
                lastRequestId = requestId;
            }

            String key = baseRequest.getMethod() + ":" + target;
            CustomHandler customHandler = this.responseMap.get(key);
            // A fresh context per request holds the route's default status and body, so handlers
            // can overwrite them without affecting later requests.
            HandlerContext context = (customHandler != null ? customHandler : BAD_REQUEST_HANDLER).createHandlerContext();
            // Both flags are cleared by any counted request, even an unmatched route or a token
            // request. A test must therefore set them just before the request they target.
            context.failAuth = failAuthOnNextRequest.getAndSet(false);
            context.hasCustomReceiveResponse = hasCustomReceiveResponse.getAndSet(false);
            context.server = server;

            if (customHandler != null) {
                customHandler.handle(request, response, context);
            } else {
                BAD_REQUEST_HANDLER.handle(request, response, context);
            }
            // A request whose handler throws, such as a failed User-Agent assertion or an
            // unexpected body, never gets here. It is not counted, so stop() later reports too few
            // requests.
            baseRequest.setHandled(true);
            latch.countDown();
        }
    }

    /**
     * Only SecuredHandler and its ReceiveHandler subclass act on this. The token and registry
     * handlers ignore it, yet a request to them still clears it.
     */
    public void setFailAuthOnNextRequest(boolean failAuthOnNextRequest) {
        this.failAuthOnNextRequest.set(failAuthOnNextRequest);
    }

    /**
     * Only ReceiveHandler uses the status and body. If the next request goes to another route, the
     * flag is cleared and the custom response is lost.
     */
    public void setCustomReceiveResponse(int statusCode, String body) {
        this.customReceiveResponseStatusCode = statusCode;
        this.customReceiveResponseBody = body;
        // Set last: a handler thread that sees the flag also sees the status and body.
        this.hasCustomReceiveResponse.set(true);
    }
    /**
     * Per-request state that a route handler may change before CustomHandler.handle writes it out.
     */
    static class HandlerContext{
        private int status = 200;
        private String body;
        private boolean failAuth = false;
        private boolean hasCustomReceiveResponse = false;
        private Server server;

        public HandlerContext(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Base route handler. It writes the context's status and body with a text/html content type,
     * even when the body is JSON.
     */
    static class CustomHandler {
        private final int defaultStatusResponse;
        private final String defaultBodyResponse;

        public CustomHandler(int defaultStatusResponse, String defaultBodyResponse) {
            this.defaultStatusResponse = defaultStatusResponse;
            this.defaultBodyResponse = defaultBodyResponse;
        }

        public HandlerContext createHandlerContext(){
            return new HandlerContext(defaultStatusResponse, defaultBodyResponse);
        }

        public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
            // The assertion error is thrown on the server thread, which skips the latch count-down
            // for this request.
            Assert.assertThat(request.getHeader("User-Agent"), Matchers.is("Mule Anypoint MQ/"+ ClientUtils.getUserAgentVersion()));
            response.setContentType("text/html");
            response.setStatus(context.status);
            try {
                // PrintWriter prints a null body as the text "null", for example when a custom
                // receive response is set with a null body.
                response.getWriter().print(context.body);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Serves the token route by reading client_id and client_secret as request parameters.
     */
    static class Oauth2TokenHandler extends CustomHandler {

        public Oauth2TokenHandler(){
            super(200, MockCourierServer.OAUTH2_TOKEN_RESPONSE_JSON);
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
            String clientId =  request.getParameter("client_id");
            String clientSecret = request.getParameter("client_secret");
            boolean authOk = CLIENT_ID.equals(request.getParameter("client_id")) && CLIENT_SECRET.equals(request.getParameter("client_secret"));
            boolean isConnAppClientId = CONNECTED_APP_CLIENT_ID.equals(request.getParameter("client_id"));
            // The correct id and secret pair keeps the default 200 token. The connected-app id
            // with any secret gives 422. Anything else, including missing parameters, gives 401.
            if (!authOk && !isConnAppClientId) {
                context.status = 401;
                context.body = "<h1>Unauthorized</h1>";
            }else if (isConnAppClientId) {
                context.status = 422;
                context.body = "<h1>Unprocessable Entity</h1>";
            }
            super.handle(request, response, context);
        }
    }

    /**
     * Both the connected-app id and its secret must match, or the answer is 401. It never answers
     * 422.
     */
    static class ConnAppOauth2TokenHandler extends CustomHandler {

        public ConnAppOauth2TokenHandler(){
            super(200, MockCourierServer.OAUTH2_TOKEN_RESPONSE_JSON);
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
            boolean connAuthOk = CONNECTED_APP_CLIENT_ID.equals(request.getParameter("client_id")) && CONNECTED_APP_CLIENT_SECRET.equals(request.getParameter("client_secret"));
            if (!connAuthOk) {
                context.status = 401;
                context.body = "<h1>Unauthorized</h1>";
            }
            super.handle(request, response, context);
        }
    }

    /**
     * An inner class, so each request can read the instance's failOnServiceRegistryRequest flag.
     */
    class ServiceRegistryHandler extends CustomHandler {

        public ServiceRegistryHandler(int serverPort){
            super(200, format(MockCourierServer.SERVICE_REGISTRY_RESPONSE_JSON_TEMPLATE,serverPort));
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
            if(failOnServiceRegistryRequest) {
                context.status = 500;
                context.body = "Internal server error";
            }
            super.handle(request, response, context);
        }
    }

    /**
     * Checks authorization and the exact request body. A missing token only changes the answer to
     * 401, but a body mismatch throws before any response is written.
     */
    static class SecuredHandler extends CustomHandler {

        private final String expectedRequest;

        public SecuredHandler(String expectedRequest, String body) {
            super(200, body);
            this.expectedRequest = expectedRequest;
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
            // The header must equal "Bearer dummy-access-token" exactly, so a different scheme
            // case or extra spaces fail.
            boolean hasAccessToken = (("Bearer "+ACCESS_TOKEN).equals(request.getHeader("Authorization")));
            if (context.failAuth || !hasAccessToken) {
                context.status = 401;
                context.body = "<h1>Unauthorized</h1>";
            }
            // A null expected body skips the check. Every route built in MockHandler passes a
            // non-null string, so each one checks its body.
            if(expectedRequest != null){
                // Reads the whole body. An empty body gives "", which matches the empty
                // expectations for nack and receive.
                String receivedRequest = getContent(request);
                if(!expectedRequest.equals(receivedRequest)){
                    throw new RuntimeException(String.format("Unexpected request received.\nExpected: %s\nReceived: %s",expectedRequest, receivedRequest));
                }
            }
            super.handle(request, response, context);
        }

        private String getContent(HttpServletRequest request){
            try {
                return ClientUtils.toString(request.getInputStream());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * The receive route: it either returns a one-shot custom response or the canned message, and
     * may first hold the request to mimic a long poll.
     */
    class ReceiveHandler extends SecuredHandler {
        public ReceiveHandler(){
            super("",MockCourierServer.RECEIVE_RESPONSE_JSON);
        }

        @Override
        public void handle(HttpServletRequest request, HttpServletResponse response, HandlerContext context) {
            if (context.hasCustomReceiveResponse){
                context.status = customReceiveResponseStatusCode;
                context.body = customReceiveResponseBody;
            }
            else{
                String[] pollingTimeParameter = request.getParameterMap().get("pollingTime");
                // The wait happens only for exactly one pollingTime value equal to "1234". For
                // example, pollingTime=1000 returns at once.
                if ((pollingTimeParameter != null) && (pollingTimeParameter.length == 1) && (pollingTimeParameter[0].equals("1234")) ){
                    try {
                        long t0 = System.currentTimeMillis();
                        // Sleeps in 200 ms steps for at most 20000 ms, and ends early once the
                        // server is no longer running.
                        while(System.currentTimeMillis() - t0 < 20000 && context.server.isRunning()) {
                            Thread.sleep(200);
                        }
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                }
            }
            // A custom response still goes through SecuredHandler, so a missing token or failAuth
            // turns it into 401, and the request body must be empty.
            super.handle(request, response, context);
        }
    }

    /**
     * Used for any unmatched method and path. It answers 400 but still asserts the User-Agent
     * header.
     */
    static class BadRequestHandler extends CustomHandler {
        public BadRequestHandler() {
            super(400, "<h1>Bad Request</h1>");
        }
    }
}
