/*
 * Connects to the broker with OAuth credentials and finds a queue by name. It then sends one
 * message and a batch of two, receives up to ten, acks the first and nacks the second, and
 * receives again, acking each message. Every call blocks on getValue, so the steps run strictly in
 * order. The client is initialised before any call and disposed at the end.
 */
import com.garletia.mq.restclient.api.AnypointMQClientFactory;
import com.garletia.mq.restclient.api.AnypointMqClient;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.OAuthCredentials;
import com.garletia.mq.restclient.internal.Destination;
import com.garletia.mq.restclient.internal.DestinationLocator;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Sends a message and a batch to a queue, receives them back, acks one and nacks another, then
 * receives the nacked one again. Arguments: API URL, client id, client secret, queue name.
 */
public class Example {

    private static final int RETRIES = 2;

    public static void main(String[] args) {
        AnypointMqClient client = AnypointMQClientFactory.getDefault().createClient(args[0], new OAuthCredentials(args[1], args[2]), null);
        client.init();
        try {
            DestinationLocator locator = client.createDestinationLocator();
            // The queue name is first resolved to a location, which then yields the Destination
            // every later call uses.
            Destination queue = locator.getDestination(locator.getDestinationLocation(args[3]));

            print("sent", queue.send(message(queue, "m-1", "hello"), false, RETRIES).getValue());
            for (MessageIdResult result : queue.send(Arrays.asList(message(queue, "m-2", "second"), message(queue, "m-3", "third")), false, RETRIES).getValue()) {
                print("sent", result);
            }

            // By the receive signature this asks for a batch of 10, polling time 2000 and lock TTL
            // 60000, on the primary region with long polling.
            List<AnypointMQMessage> received = queue.receive(10, 2000, 60000, false, false, RETRIES).getValue();
            for (AnypointMQMessage message : received) {
                System.out.printf("received %s (delivery %d): %s%n", message.getMessageId(), message.getDeliveryCount(), message.getBodyAsString());
            }
            // Needs at least two received messages, or get(1) below throws.
            print("acked", queue.ack(new Lock(received.get(0)), false).getValue());
            print("nacked", queue.nack(new Lock(received.get(1)), false).getValue());

            for (AnypointMQMessage message : queue.receive(10, 2000, 60000, false, false, RETRIES).getValue()) {
                System.out.printf("received again %s (delivery %d): %s%n", message.getMessageId(), message.getDeliveryCount(), message.getBodyAsString());
                // Blocking on each ack means the next message is only handled once this one is
                // acknowledged.
                queue.ack(new Lock(message), false).getValue();
            }
        } finally {
            // Runs even when a call above throws.
            client.dispose();
        }
    }

    private static AnypointMQMessage message(Destination queue, String id, String body) {
        // The body is encoded with DEFAULT_BODY_CHARSET, the same charset a received body is
        // decoded with.
        return queue.newMessageBuilder().withMessageId(id).withBody(IOUtils.toInputStream(body, AnypointMQMessage.DEFAULT_BODY_CHARSET)).build();
    }

    private static void print(String what, MessageIdResult result) {
        System.out.printf("%s %s: %s%n", what, result.getMessageId(), result.getStatus());
    }
}
