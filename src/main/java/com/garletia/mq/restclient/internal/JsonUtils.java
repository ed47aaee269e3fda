/*
 * Converts between JSON and the client's types through one shared Gson instance, GSON, which
 * writes any InputStream as a JSON string and reads a JSON string back into a stream, both in
 * AnypointMQMessage.DEFAULT_BODY_CHARSET. Generic fromJson and toJson wrap it. The extract helpers
 * parse a document into a Map<String, Object> and take one property. The remaining parsers use
 * stored TypeTokens to build receive batches and message id results.
 */
package com.garletia.mq.restclient.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQReceiveBatchResponse;
import com.garletia.mq.restclient.client.mq.domain.DefaultMessageIdResult;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to parse JSON objects.
 */
public class JsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);
    /**
     * Anonymous TypeToken subclasses keep the generic arguments that erasure would drop from a
     * plain Class.
     */
    private static final Type STRING_OBJECT_MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();
    private static final Type MESSAGES_LIST_TYPE = new TypeToken<List<AnypointMQReceiveBatchResponse>>() {
    }.getType();
    private static final Type MESSAGE_ID_RESULT_TYPE = new TypeToken<DefaultMessageIdResult>() {
    }.getType();
    private static final Type MESSAGE_IDS_RESULT_TYPE = new TypeToken<List<DefaultMessageIdResult>>() {
    }.getType();

    /**
     * T is inferred from the caller and not checked here, so a mismatched type fails with
     * ClassCastException at the caller.
     */
    public static <T> T fromJson(String json, Type resultType) {
        return GSON.fromJson(json, resultType);
    }

    public static String extractValueFromJson(String json, String valueName) {
        // A missing key or a JSON null gives null. Gson's default Object mapping turns numbers
        // into Double, so 5 comes back as "5.0".
        return toString(((Map<String, Object>) fromJson(json, STRING_OBJECT_MAP_TYPE)).get(valueName));
    }

    /**
     * Static fields are set up when the class initializes, before any static method runs, so GSON
     * is ready despite being declared below its users. nullSafe turns null streams into JSON null
     * and back, so the adapter methods never get null.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(InputStream.class, new TypeAdapter<InputStream>() {

        @Override
        public void write(JsonWriter jsonWriter, InputStream o) throws IOException {
            // Reads the stream to its end, so it is consumed by serialization.
            jsonWriter.value(IOUtils.toString(o, AnypointMQMessage.DEFAULT_BODY_CHARSET));
        }

        @Override
        public InputStream read(JsonReader jsonReader) throws IOException {
            return IOUtils.toInputStream(jsonReader.nextString(), AnypointMQMessage.DEFAULT_BODY_CHARSET);
        }
    }.nullSafe()).create();

    protected static String toString(Object o) {
        return o != null ? o.toString() : null;
    }

    public static Map<String, String> extractMapValueFromJson(String json, String propertyName) {
        // Unchecked cast: if the property is not a JSON object this throws ClassCastException.
        return (Map<String, String>) ((Map<String, Object>) fromJson(json, STRING_OBJECT_MAP_TYPE)).get(propertyName);
    }

    public static String toJson(String... entries) {
        Map<String, String> map = new HashMap<>();
        // Arguments are key, value pairs, for example ("a","1","b","2") gives {"a":"1","b":"2"}.
        // With an odd count the last key has no value and indexing throws
        // ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
        for (int i = 0; i < entries.length; i += 2) {
            map.put(entries[i], entries[i + 1]);
        }
        return toJson(map);
    }

    public static <T> String toJson(T jsonObject) {
        return GSON.toJson(jsonObject);
    }

    public static List<AnypointMQMessage> courierRestMessagesFromJson(final String json) {
        final List<AnypointMQMessage> messages = new ArrayList<>();
        List<AnypointMQReceiveBatchResponse> restMessages;

        try {
            restMessages = fromJson(json, MESSAGES_LIST_TYPE);
        } catch (Exception e) {
            // Any Gson failure is rethrown as IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException("Json deserialization error - " + e.getMessage(), e);
        }

        for (AnypointMQReceiveBatchResponse restMessage : restMessages) {
            messages.add(restMessage.convertToAnypointMQMessage());
        }

        return messages;
    }

    public static MessageIdResult messageIdResultFromJson(final String json) {
        // Deserialized as DefaultMessageIdResult and returned through the interface type.
        return fromJson(json, MESSAGE_ID_RESULT_TYPE);
    }

    public static List<MessageIdResult> messageIdResultsFromJson(final String json) {
        // Each list element is built as a DefaultMessageIdResult.
        return fromJson(json, MESSAGE_IDS_RESULT_TYPE);
    }
}
