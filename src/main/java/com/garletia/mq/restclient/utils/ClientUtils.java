package com.garletia.mq.restclient.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic utilities for the CourierRestClient implementation.
 */
public class ClientUtils {

    /**
     * Header name for the Content-Type header.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * Header name for the Authorization header.
     */
    public static final String AUTHORIZATION = "Authorization";
    /**
     * JSON Content-Type header value.
     */
    public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientUtils.class);
    private static final String USER_AGENT_VERSION_PROPERTY_NAME = "user-agent.version";
    private static final String CONFIGURATION_PROPERTIES_FILE = "/anypoint-mq-rest-client.properties";
    /**
     * Loaded on first use by getConfiguration and kept for the life of the class, also when
     * loading failed.
     */
    private static Properties configuration;

    /**
     * Throws an {@link IllegalArgumentException} if the argument is {@code false}.
     *
     * @param condition a condition to test.
     * @param message   an error message to use.
     */
    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the argument is {@code null}.
     *
     * @param argument an argument to test.
     * @param message  an error message to use.
     */
    public static void checkNotNull(Object argument, String message) {
        checkArgument(argument != null, message);
    }

    /**
     * Converts an {@link InputStream} to a {@link String}.
     *
     * @param inputStream a non-null stream.
     * @return a non-null String.
     * @throws IOException if the stream cannot be read.
     */
    public static String toString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch;
        // read() returns one byte at a time and -1 at end of stream; the stream is read to its end
        // but not closed here.
        while ((ch = inputStream.read()) != -1) {
            bytes.write(ch);
        }
        // The bytes are decoded as UTF-8 once all are read, so a character of several bytes
        // stays whole.
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns the library version.
     *
     * @return a version.
     */
    public static String getUserAgentVersion() {
        return getConfiguration().getProperty(USER_AGENT_VERSION_PROPERTY_NAME);
    }

    /**
     * Returns the user agent that is used to identify Courier requests.
     *
     * @return a user agent.
     */
    public static String getUserAgent() {
        // With no version in the configuration the value is null, and String.format gives "Mule
        // Anypoint MQ/null".
        return String.format("Mule Anypoint MQ/%s", getUserAgentVersion());
    }

    private static synchronized Properties getConfiguration() {
        // Only the first call loads the file; later calls return the cached Properties, even when
        // they are empty.
        if (configuration == null) {
            configuration = new Properties();

            try (InputStream stream = ClientUtils.class.getResourceAsStream(CONFIGURATION_PROPERTIES_FILE)) {
                // If the resource is absent, getResourceAsStream returns null and load throws,
                // which lands in the catch below.
                configuration.load(stream);
            } catch (Exception e) {
                URL resource = ClientUtils.class.getResource(CONFIGURATION_PROPERTIES_FILE);
                String location = resource != null ? resource.getFile() : CONFIGURATION_PROPERTIES_FILE;
                LOGGER.warn("Cannot read configuration file: " + location, e);
                // Replaces any partly loaded state with an empty set, so every lookup returns null
                // rather than a subset.
                configuration = new Properties();
            }
        }

        return configuration;
    }

    /**
     * @param e the exception to check.
     * @param type the type to check.
     * @return Checks if the given exception can be assigned to the given type.
     */
    public static boolean ofType(Throwable e, Class<? extends Throwable> type){
        // A null exception is never of any type.
        return e != null && type.isInstance(e);
    }

    /**
     *
     * @param e the exception to check.
     * @return true if the given exception is a {@link java.util.concurrent.TimeoutException}.
     */
    public static boolean isTimeout(Throwable e) {
        return ofType(e, TimeoutException.class);
    }

    /**
     *
     * @param e the exception to check.
     * @param message the message to check.
     * @return true if the given exception has that message.
     */
    public static boolean withMessage(Throwable e, String message) {
        // e must not be null. The match is a case-sensitive substring test, so "Remotely closed by
        // peer" also matches "Remotely closed".
        return e.getMessage() != null && e.getMessage().contains(message);
    }

    /**
     *
     * @param e the exception to check.
     * @return true if the given exception is caused by a connection interrupted by the server.
     */
    public static boolean isConnectionInterrupted(Throwable e) {
        // ofType runs first, so a null e returns false before withMessage could dereference it.
        return ofType(e, IOException.class) && withMessage(e, "Remotely closed");
    }

    /**
     *
     * @param e the exception to check.
     * @return true if the given exception is caused by a connection refused by the server.
     */
    public static boolean isConnectionRefused(Throwable e) {
        return ofType(e, ConnectException.class) && withMessage(e, "Connection refused");
    }

}
