package com.garletia.mq.restclient.api;

import com.garletia.mq.restclient.impl.DefaultAnypointMqClientFactory;
import com.garletia.mq.restclient.impl.OAuthCredentials;

import java.util.List;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Ignored because it needs a live API at COURIER_API_URL and real client credentials; the values
 * below are placeholders to replace before running it by hand.
 */
@Ignore
public class RemoteTestCase {

  private static final String COURIER_API_URL = "http://localhost:8081/api/v1";
  private static final String CLIENT_ID = "<client-id>";
  private static final String CLIENT_SECRET = "<client-secret>";
  private static final String DESTINATION_NAME = "myQueue";

  @Test
  public void happyPath() {
    //First, create the AnypointMqClientFactory, which is the entry point for
    //AnypointMQ operations.
    AnypointMqClientFactory anypointMqClientFactory = new DefaultAnypointMqClientFactory();

    //Create the client with the API url and the client credentials.
    AnypointMqClient anypointMqClient = anypointMqClientFactory.createClient(
        COURIER_API_URL,
        new OAuthCredentials(CLIENT_ID, CLIENT_SECRET));

    //Create the destination locator to look up destinations.
    DestinationLocator destinationLocator = anypointMqClient.createDestinationLocator();

    //Get the reference for the default location where destinations can be found.
    //Obtain the destination.
    Result<Destination> destinationResult = destinationLocator.getDestination(destinationLocator.getDefaultDestinationLocation(DESTINATION_NAME));
    Destination destination = destinationResult.getValue();

    //Create a message for the destination.
    String messageId = UUID.randomUUID().toString();
    String messageBody = "Some content";
    AnypointMqMessage message = destination.newMessageBuilder()
        .withMessageId(messageId)
        .withBody(messageBody)
        .build();

    //Send the message to the destination.
    Result<MessageIdResult> sendResult = destination.send(message);
    MessageIdResult messageIdResult = sendResult.getValue();
    // The send result echoes the id set on the builder, so this ties the response to this
    // particular message.
    Assert.assertThat(messageIdResult.getMessageId(), Is.is(messageId));
    Assert.assertThat(messageIdResult.getStatus(), Is.is("successful"));

    //Consume messages
    Result<List<AnypointMqMessage>> receiveResult = destination.receive();
    List<AnypointMqMessage> receivedMessages = receiveResult.getValue();
    // Only a non-null list is asserted, not that the sent message is among the ones received;
    // their ids and bodies are printed for inspection instead.
    Assert.assertThat(receivedMessages, Matchers.not(Matchers.nullValue()));
    for(AnypointMqMessage receivedMessage : receivedMessages) {
      System.out.printf("Id: %s. Body: %s\n", receivedMessage.getId(), receivedMessage.getBody());
    }
  }
}
