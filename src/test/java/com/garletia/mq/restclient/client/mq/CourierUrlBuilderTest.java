package com.garletia.mq.restclient.client.mq;

import com.garletia.mq.restclient.internal.DestinationLocation;
import com.garletia.mq.restclient.internal.impl.DestinationLocationBuilder;

import junit.framework.TestCase;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class CourierUrlBuilderTest extends TestCase {

    private DestinationLocation mockDestinationLocation = new DestinationLocationBuilder().setOrganizationId("no-org").setEnvironmentId("no-env").setName("some-destination").build();
    private CourierUrlBuilder urlBuilder;
    
    
    /**
     * The message id mixes slashes with other reserved URL characters. Each test only checks that
     * a slash comes out escaped as "%2F".
     */
    private final String toBeEncodedMesagedId = "a^/#%^7*/c102394857\\66()!_;:,.-'@#%";
    private final String lockId = "someLockId";
    /**
     * The lock id has slashes of its own, so the lock test can check its escaping apart from the
     * message id.
     */
    private final String toBeEncodedLockId = "/4*/";
    private final String messagedId = "someMessageId";

    /**
     * Encode the messageId where it is used to create the url
     */
    @Test
    public void testMessageIdEncoding() {
        urlBuilder = new CourierUrlBuilder("baseURI");
        String encodedString = urlBuilder.message(mockDestinationLocation, toBeEncodedMesagedId);
        MatcherAssert.assertThat(encodedString, Matchers.containsString("%2F"));
    }
    /**
     * Encode the messageId where it is used to create the url, while in the lock context.
     */
    @Test
    public void testMessageIdInLockEncoding() {
        urlBuilder = new CourierUrlBuilder("baseURI");
        String encodedString = urlBuilder.lock(mockDestinationLocation, toBeEncodedMesagedId, lockId);
        MatcherAssert.assertThat(encodedString, Matchers.containsString("%2F"));
    }  
    
     /**
     * Encode the lockId where it is used to create the url
     */
    @Test
    public void testLockIdEncoding() {
        urlBuilder = new CourierUrlBuilder("baseURI");
        String encodedString = urlBuilder.lock(mockDestinationLocation, messagedId, toBeEncodedLockId);
        // messagedId has no reserved characters, so any "%2F" here must come from the lock id.
        MatcherAssert.assertThat(encodedString, Matchers.containsString("%2F"));
    }  

}
