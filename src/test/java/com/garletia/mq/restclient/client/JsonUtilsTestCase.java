/*
 * Checks that JsonUtils.toJson writes a message's id and its body stream, read as text, into a
 * JSON string: once with a short in-memory stream compared exactly, once with a file-backed cursor
 * stream over a test resource checked by length.
 */
package com.garletia.mq.restclient.client;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.utils.TestMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.mule.weave.v2.el.FileBasedCursorStream;
import org.mule.weave.v2.el.FileBasedCursorStreamProvider;

public class JsonUtilsTestCase {

  @Test
  public void testSimpleJsonSerialization() {
    InputStream is = IOUtils.toInputStream("hello world", Charset.defaultCharset());
    AnypointMQMessage msg = new TestMessage("some id", is);

    String jsonString =  JsonUtils.toJson(msg);

    // The body bytes come out as a plain JSON string, after the id.
    Assert.assertEquals("{\"id\":\"some id\",\"body\":\"hello world\"}", jsonString);
  }

  @Test
  public void testMessageJsonSerializationWithLargeFileStream() throws Exception {
    File f = new File(this.getClass().getClassLoader().getResource("test.csv").getFile());
    FileBasedCursorStreamProvider provider = new FileBasedCursorStreamProvider(f);

    FileBasedCursorStream stream = new FileBasedCursorStream(f, provider);

    AnypointMQMessage msg = new TestMessage("some id", stream);

    String jsonString =  JsonUtils.toJson(msg);
    // The stream is closed only after toJson has read the whole body.
    stream.close();
    // Only the total length is compared, not the file's content.
    Assert.assertEquals(7693986, jsonString.length());
  }
}
