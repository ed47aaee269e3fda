/*
 * Tests that JsonUtils.toJson writes a message's body stream as a JSON string beside its other
 * fields, using a DefaultAnypointMQMessage with headers and properties, a TestMessage with an id,
 * and a body of several megabytes read from a temporary file. Each test builds one message and
 * checks either the exact JSON text or its length.
 */
package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.DefaultAnypointMQMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class JsonUtilsTestCase
{
    @Test
    public void testDefaultAnypointMQMessageJsonSerialization()
    {
        InputStream stream = new ByteArrayInputStream("test".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> headers = new HashMap<>();
        Map<String, Object> properties = new HashMap<>();

        // Each map holds a single entry, so HashMap iteration order cannot change the expected
        // text.
        headers.put("key2", "value2");
        properties.put("key2", "value2");

        DefaultAnypointMQMessage damqm = new DefaultAnypointMQMessage(stream, headers, properties);

        String jsonString = JsonUtils.toJson(damqm);
        // Field order is fixed as body, headers, then properties, so any change to serialization
        // order fails this comparison.
        Assert.assertTrue(jsonString.equals("{\"body\":\"test\",\"headers\":{\"key2\":\"value2\"},\"properties\":{\"key2\":\"value2\"}}"));
    }

    @Test
    public void testSimpleJsonSerialization()
    {
        // The text is plain ASCII, so the default charset still yields the expected body bytes.
        InputStream is = IOUtils.toInputStream("hello world", Charset.defaultCharset());
        AnypointMQMessage msg = new TestMessage("some id", is);

        String jsonString = JsonUtils.toJson(msg);

        Assert.assertEquals("{\"id\":\"some id\",\"body\":\"hello world\"}", jsonString);
    }

    @Test
    public void testMessageJsonSerializationWithLargeFileStream() throws Exception
    {
        // 7693960 characters that JSON writes unescaped, within 26 characters of id and quotes.
        File f = File.createTempFile("test", ".csv");
        // The file is removed only when the JVM exits, not when this test ends.
        f.deleteOnExit();
        byte[] content = new byte[7693960];
        Arrays.fill(content, (byte) 'a');
        Files.write(f.toPath(), content);
        InputStream stream = new FileInputStream(f);
        AnypointMQMessage msg = new TestMessage("some id", stream);

        String jsonString = JsonUtils.toJson(msg);
        stream.close();

        // The expected length depends on the exact contents of the file written above. Editing them
        // means updating this number.
        Assert.assertEquals(7693986L, jsonString.length());
    }
}
