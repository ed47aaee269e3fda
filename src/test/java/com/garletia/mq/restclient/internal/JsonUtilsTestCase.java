/*
 * Checks JsonUtils.toJson on TestMessage instances. One message has a small in-memory body, and
 * the other has a file-backed cursor stream over the test.csv resource.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.api.AnypointMQMessage;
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
    final InputStream is = IOUtils.toInputStream("hello world", Charset.defaultCharset());
    final AnypointMQMessage msg = new TestMessage("some id", is);
    final String jsonString = JsonUtils.toJson(msg);
    // The exact string is compared, so key order (id before body) and the absence of whitespace
    // both matter.
    Assert.assertEquals("{\"id\":\"some id\",\"body\":\"hello world\"}", jsonString);
  }

  @Test
  public void testMessageJsonSerializationWithLargeFileStream() throws Exception {
    // Loads test.csv from the test classpath and turns the resource URL into a file path with
    // getFile.
    final File f = new File(this.getClass().getClassLoader().getResource("test.csv").getFile());
    final FileBasedCursorStreamProvider provider = new FileBasedCursorStreamProvider(f);
    final FileBasedCursorStream stream = new FileBasedCursorStream(f, provider);
    final AnypointMQMessage msg = new TestMessage("some id", stream);
    final String jsonString = JsonUtils.toJson(msg);
    // The stream is closed once serialization has finished, before the assertion.
    stream.close();
    // Only the length of the serialized JSON is compared against a fixed value, not its content.
    Assert.assertEquals(7693986L, jsonString.length());
  }

}
