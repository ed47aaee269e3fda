/*
 * Runs a shared suite of client tests against a local mock broker, leaving subclasses to build the
 * concrete client in createClient. Each server test first calls a setup overload with the number
 * of requests the MockCourierServer must receive; setup starts the server on httpPort and then
 * calls createClient. Operations return rx Observables, which the tests resolve with
 * toBlocking().first(). After each test, tearDown stops the server, which checks the request
 * count, and then disposes the client. Builder-only tests never call setup, so server and client
 * stay null and tearDown skips both.
 */
package com.garletia.mq.restclient.client.mq;

import static com.garletia.mq.restclient.client.mq.AbstractCourierRestClient.MAX_RETRIES;
import static com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage.DEFAULT_BODY_CHARSET;
import static org.apache.commons.io.IOUtils.toInputStream;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.hamcrest.core.IsNot.not;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.hamcrest.core.IsNull.nullValue;
import static org.junit.Assert.assertThat;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.NewTtl;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.exception.MQClientConnectionException;
import com.garletia.mq.restclient.exception.RestException;
import com.garletia.mq.restclient.internal.DestinationLocation;
import com.garletia.mq.restclient.internal.impl.DestinationLocationBuilder;
import com.garletia.mq.restclient.utils.MockCourierServer;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import rx.Observable;

public abstract class AbstractCourierRestClientTestCase {

    /**
     * nextInt(30000) yields 0 to 29999, so the port falls in 10000 to 39999. Picking it once per
     * test instance keeps the mock server and both URL helpers on the same port.
     */
    public int httpPort = new Random().nextInt(30000) + 10000;
    private static final String ORGANIZATION_ID = "no-org";

    private static final String ENVIRONMENT_ID = "no-env";
    protected MockCourierServer server;
    protected OAuthCredentials oAuthCredential;
    protected AbstractCourierRestClient client;
    /**
     * Its organization and environment match the ORGANIZATION_ID and ENVIRONMENT_ID segments that
     * apiUrl4x builds, so requests for this destination address the mock server's 4x-style path.
     */
    protected DestinationLocation mockDestinationLocation = new DestinationLocationBuilder()
        .setOrganizationId(ORGANIZATION_ID)
        .setEnvironmentId(ENVIRONMENT_ID)
        .setName("some-destination")
        .build();

    /**
     * Tests that expect a failure configure this rule before the throwing statement, and any
     * statements after the throw never run.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    /**
     * The overloads fill in the mock server's default credentials and false for
     * failOnServiceRegistryRequest, then fall through to the four-argument form.
     */
    public void setup(int expectedRequests) throws Exception{
        setup(expectedRequests, MockCourierServer.OAUTH_CREDENTIALS);
    }

    public void setup(int expectedRequests, OAuthCredentials oAuthCredential) throws Exception{
        setup(expectedRequests, oAuthCredential, false);
    }

    public void setup(int expectedRequests, boolean failOnServiceRegistryRequest) throws Exception{
        setup(expectedRequests, MockCourierServer.OAUTH_CREDENTIALS, failOnServiceRegistryRequest);
    }

    /**
     * The credentials are stored before createClient runs, so the subclass can read them when it
     * builds the client. The server must exist first because the client is built against its port.
     * Tests read client right after this call, so createClient is expected to assign it.
     */
    public void setup(int expectedRequests, OAuthCredentials oAuthCredential, boolean failOnServiceRegistryRequest) throws Exception{
        this.oAuthCredential = oAuthCredential;
        server = new MockCourierServer(httpPort, expectedRequests, failOnServiceRegistryRequest);
        createClient();
    }

    protected String apiUrl3x() {
        return "http://localhost:" + httpPort + "/api/v1";
    }

    protected String apiUrl4x() {
        StringBuilder builder = new StringBuilder("http://localhost:" + httpPort + "/api/v1");
        builder.append("/organizations/");
        builder.append(ORGANIZATION_ID);
        builder.append("/");
        builder.append("environments/");
        builder.append(ENVIRONMENT_ID);

        return builder.toString();
    }

    protected abstract void createClient() throws Exception;

    @After
    public void tearDown() throws Exception {
        try {
            if (server != null) {
                // Race condition
                MockCourierServer serverCopy = server;
                server = null;
                serverCopy.stop();
            }
        } finally {
            // Also when stop() reports too few requests.
            if (client != null) {
                // Inside finally, so the client is disposed even when stop() throws because the
                // request count did not match.
                client.dispose();
            }
        }
    }

    @Test
    public void credentialsOk() throws Exception {
        // A budget of 2 is enough for getAccessToken alone. Compare connAppCredentialsShouldPass,
        // where conn-app credentials need 3.
        setup(2); // 2 requests handled by server
        assertThat(client.getAccessToken(),not(nullValue()));
    }

    @Test
    public void wrongCredentials() throws Exception {
        expectedException.expect(RestException.class);
        expectedException.expectMessage(containsString("An error occurred while executing the operation: AUTHORIZE AGAINST AUTH SERVER. Cause: Can not login into Authentication Server"));

        // The mock server rejects this secret, so the receive below fails during authorization.
        // The rule set above turns that RestException into a pass.
        setup(3, new OAuthCredentials("client-id", "wrong-client-secret")); // 3 requests handled by server

        Observable<List<AnypointMQMessage>> observableOfMessages = client.receive(mockDestinationLocation,0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES);
        observableOfMessages.toBlocking().first();
    }

    @Test
    public void whenServiceRegistryEndpointIsDownItShouldRetryAndFail() throws Exception {
        expectedException.expect(RestException.class);
        expectedException.expectMessage(containsString("An error occurred while executing the operation: GET SERVICE REGISTRY AGAINST BROKER. Cause: Can not get url from service registry"));

        // Passing true makes the mock fail service-registry lookups. The budget of MAX_RETRIES + 1
        // fits one first attempt plus MAX_RETRIES retries before the RestException is raised.
        setup(MAX_RETRIES + 1, true); // MAX_RETRIES + 1 requests handled by server

        client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
    }

    @Test
    public void send() throws Exception {
        setup(3); // 3 requests handled by server
        AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();
        messageBuilder.withMessageId("someMessageId");
        messageBuilder.withLockId("Some lock id");
        messageBuilder.withBody(toInputStream("Some body", DEFAULT_BODY_CHARSET));
        messageBuilder.addHeader("Some Header", "Some Header value");
        messageBuilder.addProperty("Some Property", "Some Property value");
        // The final argument caps retries at the client's own MAX_RETRIES. The mock echoes the
        // message id and reports success.
        Observable<MessageIdResult> observableOfResult = client.send(mockDestinationLocation, messageBuilder.build(), false, AbstractCourierRestClient.MAX_RETRIES);
        MessageIdResult result = observableOfResult.toBlocking().first();
        assertThat(result.getMessageId(), is("someMessageId"));
        assertThat(result.getStatus(), is("successful"));
        assertThat(result.getStatusMessage(), is("Send operation successful"));
    }

    @Test
    public void addPropertyWithNotSupportedValuesWillFail()
            throws IllegalArgumentException {

        // Needs no server. Integers, doubles, booleans and strings (including "false" and
        // symbol-heavy text) are all accepted without an exception.
        AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();
        messageBuilder.addProperty("Accepted Value 1", 2);
        messageBuilder.addProperty("Accepted Value 2", 10.3);
        messageBuilder.addProperty("Accepted Value 3", 5.99);
        messageBuilder.addProperty("Accepted Value 4", true);
        messageBuilder.addProperty("Accepted Value 5", "false");
        messageBuilder.addProperty("Accepted Value 6", "randomStringValue");
        messageBuilder.addProperty("Accepted Value 7", "123hfsa09q234asf@!#$!@#%$^");

        // Assert.fail throws AssertionError, which the IllegalArgumentException catch does not
        // swallow. The test therefore fails if addProperty accepts the array.
        try {
            int[] emptyArray = new int[1];
            messageBuilder.addProperty("Some Property", emptyArray);
            Assert.fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertThat(
                    e.getMessage(),
                    containsString("Property value accept only string or number or boolean as values"));
        }

        // Arrays are rejected whatever their length; both the one-element array above and this
        // three-element one must fail.
        try {
            int[] someArray = { 1, 2, 3 };
            messageBuilder.addProperty("Some Property", someArray);
            Assert.fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertThat(
                    e.getMessage(),
                    containsString("Property value accept only string or number or boolean as values"));
        }
    }

    @Test
    public void addHeaderWithNotSupportedValuesWillFail()
            throws IllegalArgumentException {

        // Headers are fed numbers and strings only. The boolean and the "false" string go through
        // addProperty, so this test never passes a boolean to addHeader.
        AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();
        messageBuilder.addHeader("Accepted Value 1", 2);
        messageBuilder.addHeader("Accepted Value 2", 10.3);
        messageBuilder.addHeader("Accepted Value 3", 5.99);
        messageBuilder.addHeader("Accepted Value 4", "randomStringValue");
        messageBuilder.addHeader("Accepted Value 5", "123hfsa09q234asf@!#$!@#%$^");

        messageBuilder.addProperty("Accepted Value 6", true);
        messageBuilder.addProperty("Accepted Value 7", "false");

        try {
            int[] emptyArray = new int[1];
            messageBuilder.addHeader("Some Header1", emptyArray);
            Assert.fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertThat(
                    e.getMessage(),
                    containsString("Header value accept only string or number or boolean as values"));
        }

        try {
            int[] someArray = { 1, 2, 3 };
            messageBuilder.addHeader("Some Header2", someArray);
            Assert.fail("Expected IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertThat(
                    e.getMessage(),
                    containsString("Header value accept only string or number or boolean as values"));
        }
    }

    @Test
    public void deliveryDelayReadsBackFromTheBuiltMessage() {
        // Needs no server; it checks only that the delay given to the builder is readable from the
        // built message.
        AnypointMQMessage message = new AnypointMQMessageBuilder().withDeliveryDelay(Optional.of(5000L)).build();
        assertThat(message.getDeliveryDelay(), is(Optional.of(5000)));
    }

    @Test
    public void sendBatch() throws Exception {
        setup(3);
        // createMessage gives each message the id someMessageId plus its suffix. The loop below
        // checks that results come back in the same order, with ids someMessageId0 to
        // someMessageId2.
        List<AnypointMQMessage> messages = Arrays.asList(createMessage("0"), createMessage("1"), createMessage("2"));
        Observable<List<MessageIdResult>> observableOfResult = client.send(mockDestinationLocation, messages, false, MAX_RETRIES);
        List<MessageIdResult> results = observableOfResult.toBlocking().first();
        assertThat(results.size(),is(3));
        for(int i = 0; i < 3; i++) {
            MessageIdResult result = results.get(i);
            assertThat(result.getMessageId(), is("someMessageId" + i));
            assertThat(result.getStatus(), is("successful"));
            assertThat(result.getStatusMessage(), is("Send operation successful"));
        }
    }

    @Test
    public void receive() throws Exception {
        // The budget of 4 covers two receive calls. Elsewhere a single receive is budgeted 3, so
        // the second receive adds one request of its own.
        setup(4); // 4 requests handled by server
        Observable<List<AnypointMQMessage>> observableOfMessages = client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES);
        List<AnypointMQMessage> messages = observableOfMessages.toBlocking().first();
        assertThat(messages.size(),is(1));
        AnypointMQMessage message = messages.get(0);
        assertThat(message.getMessageId(),is("someMessageId"));
        assertThat(message.getHeaders().get("lockId"),is("someLockId"));
        assertThat((String) message.getProperties().get("userDefinedProperty"),is("User defined stuff"));
        assertThat((String) message.getProperties().get("anotherUserDefinedProperty"),is("Random stuff"));
        // Concatenating with an empty string turns the Long 500 into "500". The next line checks
        // the boxed value itself against the long literal 500l.
        assertThat((Long) message.getProperties().get("numericUserDefinedProperty")+"",is("500")); //JSON library parse to Long
        assertThat((Long) message.getProperties().get("numericUserDefinedProperty"),is(500l)); //JSON library parse to Long
        assertThat(message.getBodyAsString(),is("This is a message payload"));
        // A second receive on the same client must also succeed, using the one request left in the
        // budget.
        observableOfMessages = client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES);
        messages = observableOfMessages.toBlocking().first();
        assertThat(messages.size(),is(1));
    }

    @Test
    public void ack() throws Exception {
        setup(3); // 3 requests handled by server
        // A Lock pairs a message id with a lock id. The mock answers ack, nack and modifyTtl with
        // the same status message.
        Observable<MessageIdResult> observableOfResult = client.ack(mockDestinationLocation, new Lock("someMessageId", "someLockId"), false);
        MessageIdResult result = observableOfResult.toBlocking().first();
        assertThat(result.getMessageId(), is("someMessageId"));
        assertThat(result.getStatus(), is("successful"));
        assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
    }

    @Test
    public void ackBatch() throws Exception {
        setup(3);
        // getLockId builds Lock("someMessageId0", "someLockId0") and so on. The three results must
        // echo these ids in order.
        List<Lock> locks = Arrays.asList(getLockId("0"), getLockId("1"), getLockId("2"));
        Observable<List<MessageIdResult>> observableOfResult = client.ack(mockDestinationLocation, locks, false);
        List<MessageIdResult> results = observableOfResult.toBlocking().first();
        assertThat(results.size(),is(3));
        for(int i = 0; i < 3; i++) {
            MessageIdResult result = results.get(i);
            assertThat(result.getMessageId(), is("someMessageId" + i));
            assertThat(result.getStatus(), is("successful"));
            assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
        }
    }

    @Test
    public void nack() throws Exception {
        setup(3); // 3 requests handled by server
        Observable<MessageIdResult> observableOfResult = client.nack(mockDestinationLocation, new Lock("someMessageId", "someLockId"), false);
        MessageIdResult result = observableOfResult.toBlocking().first();
        assertThat(result.getMessageId(), is("someMessageId"));
        assertThat(result.getStatus(), is("successful"));
        assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
    }

    @Test
    public void nackBatch() throws Exception {
        setup(3);
        List<Lock> locks = Arrays.asList(getLockId("0"), getLockId("1"), getLockId("2"));
        Observable<List<MessageIdResult>> observableOfResult = client.nack(mockDestinationLocation, locks, false);
        List<MessageIdResult> results = observableOfResult.toBlocking().first();
        assertThat(results.size(),is(3));
        for(int i = 0; i < 3; i++) {
            MessageIdResult result = results.get(i);
            assertThat(result.getMessageId(), is("someMessageId" + i));
            assertThat(result.getStatus(), is("successful"));
            assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
        }
    }

    @Test
    public void modifyTtl() throws Exception {
        setup(3); // 3 requests handled by server
        // Besides the message and lock ids, NewTtl carries the new TTL value 1000l.
        Observable<MessageIdResult> observableOfResult = client.modifyTtl(mockDestinationLocation, new NewTtl("someMessageId", "someLockId", 1000l), false);
        MessageIdResult result = observableOfResult.toBlocking().first();
        assertThat(result.getMessageId(), is("someMessageId"));
        assertThat(result.getStatus(), is("successful"));
        assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
    }

    @Test
    public void modifyTtlBatch() throws Exception {
        setup(3);
        List<NewTtl> newTtls = Arrays.asList(getNewTtl("0"), getNewTtl("1"), getNewTtl("2"));
        Observable<List<MessageIdResult>> observableOfResult = client.modifyTtl(mockDestinationLocation, newTtls, false);
        List<MessageIdResult> results = observableOfResult.toBlocking().first();
        assertThat(results.size(),is(3));
        for(int i = 0; i < 3; i++) {
            MessageIdResult result = results.get(i);
            assertThat(result.getMessageId(), is("someMessageId" + i));
            assertThat(result.getStatus(), is("successful"));
            assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
        }
    }

    @Test(expected = RuntimeException.class)
    public void tooManyRequests() throws Exception {
        // This is checking the sanity of the test, not the client.
        setup(2);
        // One receive needs more requests than the 2 budgeted here
        // (throwExceptionIfClientAlreadyDisposed budgets 3 for one). The resulting
        // RuntimeException shows that the mock server rejects surplus requests.
        client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
    }

    @Test(expected = RuntimeException.class)
    public void tooFewRequests() throws Exception {
        // This is checking the sanity of the test, not the client.
        setup(4);
        // A single receive leaves the budget of 4 short by one. The explicit tearDown makes stop()
        // throw that mismatch inside the test, where expected = RuntimeException can catch it;
        // thrown from @After it would not count.
        client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
        tearDown();

    }

    @Test
    public void retryOnTokenExpiration() throws Exception {
        // The first token is fetched up front. The mock then fails authorization on the next
        // request, and the receive must still return messages. The budget is 5 rather than the 3
        // of a plain receive, which leaves room for the rejected request and the client's retry.
        setup(5); // 5 request handled by server
        assertThat(client.getAccessToken(),not(nullValue()));
        server.setFailAuthOnNextRequest(true);
        List<AnypointMQMessage> messages = client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
        assertThat(messages,is(notNullValue()));
    }

    @Test
    public void throwExceptionIfClientAlreadyDisposed() throws Exception {
        // 3 requests handled by server
        setup(3);
        server.setFailAuthOnNextRequest(false);
        client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
        // Only the call made after dispose must fail, with MQClientConnectionException. The first
        // receive shows the client was working before it was disposed.
        client.dispose();
        try {
            client.receive(mockDestinationLocation, 0, 0L, 0L, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
            Assert.fail("Expected a connection exception to be thrown");
        } catch(MQClientConnectionException e) {
            assertThat(e.getMessage(), containsString("Client has already been disposed"));
        }
    }

    @Test
    public void connAppCredentialsShouldPass() throws Exception{
        // Conn-app credentials take one more request than the default credentials. It is 3 here
        // against credentialsOk's 2, and 6 and 4 in the two conn-app tests below against 5 and 3.
        setup(3, new OAuthCredentials("conn-app-client-id", "conn-app-client-secret")); // 3 requests handled by server
        assertThat(client.getAccessToken(),not(nullValue()));
    }

    @Test
    public void connAppIncorrectCredentialsShouldFail() throws Exception{
        expectedException.expect(RestException.class);
        expectedException.expectMessage(containsString("An error occurred while executing the operation: AUTHORIZE AGAINST AUTH SERVER. Cause: Can not login into Authentication Server"));

        setup(3, new OAuthCredentials("conn-app-client-id", "wrong-client-secret")); // 3 requests handled by server
        // This assertion is never reached: getAccessToken throws the expected RestException first.
        assertThat(client.getAccessToken(),is(nullValue()));
    }

    @Test
    public void retryOnConnAppTokenExpiration() throws Exception {
        setup(6, new OAuthCredentials("conn-app-client-id", "conn-app-client-secret")); // 6 request handled by server
        assertThat(client.getAccessToken(),not(nullValue()));
        server.setFailAuthOnNextRequest(true);
        List<AnypointMQMessage> messages = client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
        assertThat(messages,is(notNullValue()));
    }

    @Test
    public void throwExceptionIfConnAppClientAlreadyDisposed() throws Exception {
        // 4 requests handled by server
        setup(4, new OAuthCredentials("conn-app-client-id", "conn-app-client-secret"));
        server.setFailAuthOnNextRequest(false);
        client.receive(mockDestinationLocation, 0, 0l, 0l, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
        client.dispose();
        try {
            client.receive(mockDestinationLocation, 0, 0L, 0L, false, false, AbstractCourierRestClient.MAX_RETRIES).toBlocking().first();
            Assert.fail("Expected a connection exception to be thrown");
        } catch(MQClientConnectionException e) {
            assertThat(e.getMessage(), containsString("Client has already been disposed"));
        }
    }

    @Test
    public void requestId_shouldHaveValidFormatDuringAuthentication() throws Exception {
        // The mock server keeps the request ID header of the requests it handles, so it can be
        // read back after authentication.
        setup(2);
        
        // Get access token which will trigger authentication
        String accessToken = client.getAccessToken();
        assertThat("Access token should not be null", accessToken, not(nullValue()));
        
        // Get the captured request ID from the server
        String requestId = server.getLastRequestId();
        assertThat("Request ID should not be null", requestId, not(nullValue()));
        
        // Verify format: 32 hex characters
        assertThat("Request ID should be 32 characters long", requestId.length(), is(32));
        // Exactly 32 lowercase hex digits, i.e. a UUID written without dashes. Uppercase digits
        // would fail this match.
        assertThat("Request ID should only contain hex characters", 
                   requestId.matches("[0-9a-f]{32}"), is(true));
        
        // Verify UUID v4 format (version 4 in bytes 6-7, variant bits in byte 8)
        int version = Integer.parseInt(requestId.substring(12, 16), 16);
        assertThat("Version bits should be 4", (version & 0xF000) >> 12, is(4));
        
        // Hex chars 16 to 19 are bytes 8 and 9, and the top two bits hold the variant. For
        // example, "9f12" gives (0x9f12 & 0xC000) >> 14 = 0x8000 >> 14 = 2.
        int variant = Integer.parseInt(requestId.substring(16, 20), 16);
        assertThat("Variant bits should be 2", (variant & 0xC000) >> 14, is(2));
    }
    
    @Test
    public void requestId_shouldBeUniqueForEachAuthentication() throws Exception {
        // Uses the same budget of 2 as credentialsOk, even though getAccessToken is called twice.
        setup(2);
        
        // Request two access tokens
        String accessToken1 = client.getAccessToken();
        String accessToken2 = client.getAccessToken();
        assertThat("Access tokens should not be null", accessToken1, not(nullValue()));
        assertThat("Access tokens should not be null", accessToken2, not(nullValue()));
        
        // Get request IDs
        String firstRequestId = server.getLastRequestId();
        // The server keeps its last two request IDs, so the two values can be compared directly.
        String secondRequestId = server.getSecondLastRequestId();
        
        // Verify they are different
        assertThat("Request IDs should be different", firstRequestId, not(equalTo(secondRequestId)));
    }
    
    @Test
    public void requestId_shouldHaveCorrectVersionAndVariantBitsDuringAuthentication() throws Exception {
        setup(2);
        
        // Get access token which will trigger authentication
        String accessToken = client.getAccessToken();
        assertThat("Access token should not be null", accessToken, not(nullValue()));
        
        // Get the captured request ID from the server
        String requestId = server.getLastRequestId();
        assertThat("Request ID should not be null", requestId, not(nullValue()));
        
        // Convert to bytes
        byte[] bytes = new byte[16];
        // Each byte comes from two hex digits, at positions i*2 and i*2+1. A value above 0x7f
        // becomes a negative byte after the cast.
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(requestId.substring(i * 2, i * 2 + 2), 16);
        }
        
        // UUID v4 requirements
        // Version bits should be 4 (bits 12-15 of time_hi_and_version field)
        assertThat("Version bits should be 4", (bytes[6] & 0xF0) >> 4, is(4));
        
        // Variant bits should be 2 (bits 6-7 of clock_seq_hi_and_reserved field)
        assertThat("Variant bits should be 2", (bytes[8] & 0xC0) >> 6, is(2));
    }

    /**
     * A null postfix gives the plain id "someMessageId". All other fields are the same as in the
     * send test.
     */
    private AnypointMQMessage createMessage(String postfix) {
        AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();
        messageBuilder.withMessageId("someMessageId" + (postfix != null?postfix:""));
        messageBuilder.withLockId("Some lock id");
        messageBuilder.withBody(toInputStream("Some body", DEFAULT_BODY_CHARSET));
        messageBuilder.addHeader("Some Header", "Some Header value");
        messageBuilder.addProperty("Some Property", "Some Property value");
        return messageBuilder.build();
    }

    private Lock getLockId(String postfix) {
        return new Lock("someMessageId" + postfix, "someLockId" + postfix);
    }

    /**
     * Gives ids matching getLockId for the same postfix, with the same TTL value as the single
     * modifyTtl test.
     */
    private NewTtl getNewTtl(String postfix) {
        return new NewTtl("someMessageId" + postfix, "someLockId" + postfix, 1000l);
    }

}
