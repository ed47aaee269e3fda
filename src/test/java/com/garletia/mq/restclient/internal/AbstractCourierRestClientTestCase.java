/*
 * Shared contract tests for a REST messaging client, run once for each subclass that supplies the
 * concrete client through createClient. Each test first calls setup with the exact number of HTTP
 * calls it will make. setup stores the credentials, starts a MockCourierServer on the random port,
 * then builds the client. Tests drive one client operation, block on the first value of the
 * returned Observable, and assert on the canned results. tearDown then stops the server, which is
 * where a request-count mismatch is reported, and disposes the client.
 */
package com.garletia.mq.restclient.internal;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNot.not;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.hamcrest.core.IsNull.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.garletia.mq.restclient.api.AnypointMQMessage;
import com.garletia.mq.restclient.api.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.api.DestinationLocation;
import com.garletia.mq.restclient.api.DestinationLocationBuilder;
import com.garletia.mq.restclient.api.Lock;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.api.exception.MQClientConnectionException;
import com.garletia.mq.restclient.api.exception.RestException;
import com.garletia.mq.restclient.impl.OAuthCredentials;
import com.garletia.mq.restclient.internal.client.AbstractCourierRestClient;
import com.garletia.mq.restclient.utils.MockCourierServer;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import rx.Observable;

public abstract class AbstractCourierRestClientTestCase {

  /**
   * nextInt(30000) yields 0..29999, so the port falls in 10000..39999.
   */
  public int httpPort = new Random().nextInt(30000) + 10000;
  /**
   * Null until setup runs. Tests that never call setup leave it null, and tearDown checks for
   * that.
   */
  protected MockCourierServer server;
  protected OAuthCredentials oAuthCredential;
  /**
   * Assigned by the subclass in createClient and shared by every call a test makes, so a token
   * fetched once is reused by the later requests in that test.
   */
  protected AbstractCourierRestClient client;
  /**
   * The one destination every test addresses. No test builds another location.
   */
  protected DestinationLocation mockDestinationLocation = new DestinationLocationBuilder().setOrganizationId("no-org").setEnvironmentId("no-env").setName("some-destination").build();
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  /**
   * expectedRequests counts every HTTP call the mock server should see, including the token
   * request. credentialsOk needs 1 (token only). send needs 2 (token plus send).
   */
  public void setup(int expectedRequests) throws Exception {
    setup(expectedRequests, MockCourierServer.OAUTH_CREDENTIALS);
  }

  /**
   * The credential is stored before createClient because the subclass reads this field when it
   * builds the client. wrongCredentials passes a bad pair here so that the token request fails.
   */
  public void setup(int expectedRequests, OAuthCredentials oAuthCredential) throws Exception {
    this.oAuthCredential = oAuthCredential;
    // The server is started before the client exists, so it is already listening for the token
    // request that every test's count includes.
    this.server = new MockCourierServer(httpPort, expectedRequests);
    this.createClient();
  }

  /**
   * Points at the mock server on this test's random port, so each client reaches only the server
   * started in setup.
   */
  protected String apiUrl() {
    return "http://localhost:" + this.httpPort + "/api/v1";
  }

  /**
   * Implementations must assign client. setup calls this last, after the server and the credential
   * are in place.
   */
  protected abstract void createClient() throws Exception;

  @After
  public void tearDown() throws Exception {
    try {
      if (server != null) {
        // The field is cleared before stop(). When a test calls tearDown itself, as tooFewRequests
        // does, the later call from JUnit finds null and does not stop the server a second time.
        MockCourierServer serverCopy = server;
        server = null;
        serverCopy.stop();
      }
    } finally {
      // Also when stop() reports too few requests.
      if (client != null) {
        client.dispose();
      }
    }
  }

  @Test
  public void credentialsOk() throws Exception {
    // Only the token request is expected, so getAccessToken must succeed without any further call
    // to the server.
    setup(1);
    assertThat(client.getAccessToken(), not(nullValue()));
  }

  @Test
  public void wrongCredentials() throws Exception {
    expectedException.expect(RestException.class);
    // The single expected request is the token call. The error must name the AUTHORIZE AGAINST
    // BROKER operation, not the receive.
    expectedException.expectMessage(containsString("An error occurred while executing the operation: AUTHORIZE AGAINST BROKER. Cause: Can not login into broker"));
    setup(1, new OAuthCredentials("client-id", "wrong-client-secret"));
    // Zeros are passed for the count and both long arguments. The call is only meant to trigger
    // the failing authorization.
    final Observable<List<AnypointMQMessage>> observableOfMessages = client.receive(mockDestinationLocation, 0, 0L, 0L);
    observableOfMessages.toBlocking().first();
  }

  @Test
  public void send() throws Exception {
    // 2 = token plus the single send request.
    setup(2);
    final AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();

    messageBuilder.withMessageId("someMessageId");
    messageBuilder.withLockId("Some lock id");
    messageBuilder.withBody(IOUtils.toInputStream("Some body", AnypointMQMessage.DEFAULT_BODY_CHARSET));
    messageBuilder.addHeader("Some Header", "Some Header value");
    messageBuilder.addProperty("Some Property", "Some Property value");

    final Observable<MessageIdResult> observableOfResult = client.send(mockDestinationLocation, messageBuilder.build());

    // toBlocking().first() waits for the first emitted value. For one message the Observable emits
    // one MessageIdResult.
    final MessageIdResult result = observableOfResult.toBlocking().first();

    assertThat(result.getMessageId(), is("someMessageId"));
    assertThat(result.getStatus(), is("successful"));
    assertThat(result.getStatusMessage(), is("Send operation successful"));
  }

  @Test
  public void sendBatch() throws Exception {
    setup(2);
    final List<AnypointMQMessage> messages = Arrays.asList(createMessage("0"),
                                                           createMessage("1"),
                                                           createMessage("2"));
    // setup(2) allows only one call after the token, so all three messages must go out in a single
    // batch request.
    final Observable<List<MessageIdResult>> observableOfResult = client.send(mockDestinationLocation, messages);

    final List<MessageIdResult> results = observableOfResult.toBlocking().first();

    // Results are checked by position: result i must carry someMessageId + i, so the client must
    // keep the order of the input list.
    assertThat(results.size(), is(3));
    for (int i = 0; i < 3; i++) {
      MessageIdResult result = results.get(i);
      assertThat(result.getMessageId(), is("someMessageId" + i));
      assertThat(result.getStatus(), is("successful"));
      assertThat(result.getStatusMessage(), is("Send operation successful"));
    }
  }

  @Test
  public void receive() throws Exception {
    // 3 = one token request plus the two receives below.
    setup(3);
    Observable<List<AnypointMQMessage>> observableOfMessages = client.receive(mockDestinationLocation, 0, 0L, 0L);
    // One message comes back even though the count argument is 0.
    List<AnypointMQMessage> messages = observableOfMessages.toBlocking().first();

    assertThat(messages.size(), is(1));
    AnypointMQMessage message = messages.get(0);
    assertThat(message.getMessageId(), is("someMessageId"));
    // The lock id comes back as a header named lockId, not as a property.
    assertThat(message.getHeaders().get("lockId"), is("someLockId"));
    assertThat(message.getProperties().get("userDefinedProperty"), is("User defined stuff"));
    assertThat(message.getProperties().get("anotherUserDefinedProperty"), is("Random stuff"));
    assertThat(message.getBodyAsString(), is("This is a message payload"));

    // Same arguments again. The client stays usable after a receive, and the mock also answers the
    // repeat with one message.
    observableOfMessages = client.receive(mockDestinationLocation, 0, 0L, 0L);
    messages = observableOfMessages.toBlocking().first();
    assertThat(messages.size(), is(1));
  }

  @Test
  public void ack() throws Exception {
    setup(2);
    // The Lock pairs a message id with its lock id. The result echoes the message id.
    final Observable<MessageIdResult> observableOfResult = client.ack(mockDestinationLocation, new Lock("someMessageId",
                                                                                                        "someLockId"));

    MessageIdResult result = observableOfResult.toBlocking().first();

    assertThat(result.getMessageId(), is("someMessageId"));
    assertThat(result.getStatus(), is("successful"));
    assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
  }

  @Test
  public void ackBatch() throws Exception {
    setup(2);
    final List<Lock> locks = Arrays.asList(getLockId("0"),
                                           getLockId("1"),
                                           getLockId("2"));
    // As in sendBatch, one request after the token carries all three locks, and results are
    // matched to locks by position.
    final Observable<List<MessageIdResult>> observableOfResult = client.ack(mockDestinationLocation, locks);

    final List<MessageIdResult> results = observableOfResult.toBlocking().first();

    assertThat(results.size(), is(3));
    for (int i = 0; i < 3; i++) {
      MessageIdResult result = results.get(i);
      assertThat(result.getMessageId(), is("someMessageId" + i));
      assertThat(result.getStatus(), is("successful"));
      assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
    }
  }

  @Test
  public void nack() throws Exception {
    setup(2);
    final Observable<MessageIdResult> observableOfResult = client.nack(mockDestinationLocation, new Lock("someMessageId",
                                                                                                         "someLockId"));

    final MessageIdResult result = observableOfResult.toBlocking().first();

    assertThat(result.getMessageId(), is("someMessageId"));
    assertThat(result.getStatus(), is("successful"));
    assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
  }

  @Test
  public void nackBatch() throws Exception {
    setup(2);
    final List<Lock> locks = Arrays.asList(getLockId("0"),
                                           getLockId("1"),
                                           getLockId("2"));
    // Like ackBatch, all three locks go out in the one request allowed after the token.
    final Observable<List<MessageIdResult>> observableOfResult = client.nack(mockDestinationLocation, locks);

    final List<MessageIdResult> results = observableOfResult.toBlocking().first();

    assertThat(results.size(), is(3));
    for (int i = 0; i < 3; i++) {
      MessageIdResult result = results.get(i);
      assertThat(result.getMessageId(), is("someMessageId" + i));
      assertThat(result.getStatus(), is("successful"));
      assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
    }
  }

  @Test
  public void modifyTtl() throws Exception {
    setup(2);
    // 1000L is the new TTL carried for this message and lock.
    final Observable<MessageIdResult> observableOfResult = client.modifyTtl(mockDestinationLocation, new NewTtl(
        "someMessageId", "someLockId", 1000L));

    final MessageIdResult result = observableOfResult.toBlocking().first();

    assertThat(result.getMessageId(), is("someMessageId"));
    assertThat(result.getStatus(), is("successful"));
    assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
  }

  @Test
  public void modifyTtlBatch() throws Exception {
    setup(2);
    final List<NewTtl> newTtls = Arrays.asList(getNewTtl("0"),
                                               getNewTtl("1"),
                                               getNewTtl("2"));
    // Three NewTtl entries, each with the 1000L from getNewTtl, go out in one request.
    final Observable<List<MessageIdResult>> observableOfResult = client.modifyTtl(mockDestinationLocation, newTtls);

    final List<MessageIdResult> results = observableOfResult.toBlocking().first();

    assertThat(results.size(), is(3));
    for (int i = 0; i < 3; i++) {
      MessageIdResult result = results.get(i);
      assertThat(result.getMessageId(), is("someMessageId" + i));
      assertThat(result.getStatus(), is("successful"));
      assertThat(result.getStatusMessage(), is("Acknowledgement operation successful"));
    }
  }

  /**
   * The server expects only the token request, so the receive is one request too many and must
   * raise.
   */
  @Test(expected = RuntimeException.class)
  public void tooManyRequests() throws Exception {
    setup(1);

    client.receive(mockDestinationLocation, 0, 0L, 0L).toBlocking().first();
  }

  /**
   * The server expects 3 requests but gets only 2 (token plus one receive).
   */
  @Test(expected = RuntimeException.class)
  public void tooFewRequests() throws Exception {
    setup(3);

    client.receive(mockDestinationLocation, 0, 0L, 0L).toBlocking().first();
    // Called here so the shortfall surfaces inside the test method. expected covers only
    // exceptions thrown from the method, not from @After.
    tearDown();
  }

  @Test
  public void retryOnTokenExpiration() throws Exception {
    // 4 = initial token, receive rejected for auth, new token, and the retried receive.
    setup(4);
    // Makes sure a token is held before the failure is armed, so the forced failure lands on the
    // receive.
    assertThat(client.getAccessToken(), not(nullValue()));
    // The next request fails authorization, which forces the client to fetch a new token and retry
    // the receive.
    server.setFailAuthOnNextRequest(true);
    List<AnypointMQMessage> messages = client.receive(mockDestinationLocation, 0, 0L, 0L).toBlocking().first();
    assertThat(messages, is(notNullValue()));
  }

  @Test
  public void throwExceptionIfClientAlreadyDisposed() throws Exception {
    // 2 = token plus the one receive before dispose. The receive after dispose is expected to fail
    // in the client without reaching the server.
    setup(2);
    // Explicitly off, so the first receive below is served normally.
    server.setFailAuthOnNextRequest(false);

    client.receive(mockDestinationLocation, 0, 0L, 0L).toBlocking().first();
    // tearDown will call dispose again on this same client.
    client.dispose();

    try {
      // The MQClientConnectionException is caught here rather than through expectedException, so
      // its message can be checked and the test then ends normally.
      client.receive(mockDestinationLocation, 0, 0L, 0L).toBlocking().first();
      fail("Expected a connection exception to be thrown");
    } catch (MQClientConnectionException e) {
      assertThat(e.getMessage(), containsString("Client has already been disposed"));
    }

  }

  /**
   * Builds one send payload. The postfix keeps message ids distinct within a batch and matches the
   * ids sendBatch expects back.
   */
  private AnypointMQMessage createMessage(String postfix) {
    final AnypointMQMessageBuilder messageBuilder = new AnypointMQMessageBuilder();

    // A null postfix yields the bare id "someMessageId".
    messageBuilder.withMessageId("someMessageId" + (postfix != null ? postfix : ""));
    messageBuilder.withLockId("Some lock id");
    messageBuilder.withBody(IOUtils.toInputStream("Some body", AnypointMQMessage.DEFAULT_BODY_CHARSET));
    messageBuilder.addHeader("Some Header", "Some Header value");
    messageBuilder.addProperty("Some Property", "Some Property value");
    return messageBuilder.build();
  }

  private Lock getLockId(String postfix) {
    // Message id and lock id share the postfix, so lock i pairs someMessageId + i with someLockId
    // + i, the ids ackBatch and nackBatch expect.
    return new Lock("someMessageId" + postfix, "someLockId" + postfix);
  }

  private NewTtl getNewTtl(String postfix) {
    // Same ids as getLockId plus a fixed TTL of 1000L, the value the single modifyTtl test also
    // uses.
    return new NewTtl("someMessageId" + postfix, "someLockId" + postfix, 1000L);
  }
}
