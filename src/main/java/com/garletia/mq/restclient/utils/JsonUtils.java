package com.garletia.mq.restclient.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for JSON-related operations.
 */
public class JsonUtils {

    /**
     * Shared Gson. An InputStream field is written as a JSON string of the stream's text in
     * AnypointMQMessage.DEFAULT_BODY_CHARSET, and read back into a stream with the same charset.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(InputStream.class, new TypeAdapter<InputStream>() {
                @Override
                public void write(JsonWriter jsonWriter, InputStream inputStream) throws IOException {
                    // Reads the stream to its end, so the same stream cannot be read again after
                    // serialization.
                    jsonWriter.value(IOUtils.toString(inputStream, AnypointMQMessage.DEFAULT_BODY_CHARSET));
                }

                @Override
                public InputStream read(JsonReader jsonReader) throws IOException {
                    return IOUtils.toInputStream(jsonReader.nextString(), AnypointMQMessage.DEFAULT_BODY_CHARSET);
                }
            }.nullSafe())
            // Whole numbers in untyped values, such as message properties, are read as Long.
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    /**
     * Converts a JSON to an object.
     *
     * @param json       the object in JSON.
     * @param resultType the type of object to create.
     * @param <T>        the type of object to create.
     * @return a non-null instance.
     */
    public static <T> T fromJson(String json, Type resultType) {
        return GSON.fromJson(json, resultType);
    }

    /***
     * Builds a JSON representation of the given key-values.
     * @param entries the entries to use. The odd entries are used as keys, the even as values.
     * @return a JSON String.
     */
    public static String toJson(String... entries) {
        Map<String, String> map = new HashMap<>();
        // entries must come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key. A repeated key keeps its last value, and key order in the JSON is not
        // fixed. For example, ("a","1","b","2") gives {"a":"1","b":"2"}.
        for (int i = 0; i < entries.length; i += 2) {
            map.put(entries[i], entries[i + 1]);
        }

        return toJson(map);
    }

    /**
     * Builds a JSON representation of the given object.
     *
     * @param src the object to convert.
     * @param <T> the type of entity to convert.
     * @return a JSON representation.
     */
    public static <T> String toJson(T src) {
        return GSON.toJson(src);
    }

    protected static String toString(Object o) {
        return o != null ? o.toString() : null;
    }
}
