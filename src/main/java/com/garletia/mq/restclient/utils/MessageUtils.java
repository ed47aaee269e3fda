package com.garletia.mq.restclient.utils;

/**
 * Helpers to describe errors in log lines.
 */
public class MessageUtils {

    /**
     * The type and message of the throwable and of each of its causes, e.g. "RestException: Cause:
     * x. Caused by: java.net.ConnectException: Connection refused".
     */
    public static String getCompleteMessage(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (message.length() > 0) {
                message.append(". Caused by: ");
            }
            message.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return message.toString();
    }
}
