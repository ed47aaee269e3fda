package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.api.MessageIdResult;

/**
 * Internal class used to represent a failed or successful response received by Anypoint MQ
 * for any lock update operations like ack and nack.
 */
public class DefaultMessageIdResult implements MessageIdResult {

    /**
     * Fields are non-final and a no-arg constructor exists so Gson can fill instances
     * reflectively, as JsonUtils does.
     */
    private String messageId;
    private String status;
    private String statusMessage;

    public DefaultMessageIdResult() { }

    /**
     * Internal constructor for a message id result
     *
     * @param messageId ID of the updated message
     * @param status     Status for the operation, "successful" on success
     * @param statusMessage      Additional message, sent by the broker
     */
    public DefaultMessageIdResult(String messageId, String status, String statusMessage) {
        this.messageId = messageId;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    /**
     * @return the ID of the updated message
     */
    @Override
    public String getMessageId() {
        return messageId;
    }

    /**
     * @return the status
     */
    @Override
    public String getStatus() {
        return status;
    }

    /**
     * Returns the status message for the operation.
     * @see #isSuccess
     *
     * @return the statusMessage
     */
    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns true if the message was succesfully updated.
     *
     * @return true if operation was successful.
     */
    @Override
    public boolean isSuccess() {
        // The check trims and ignores case, so " Successful " counts. A null status is a failure.
        return status != null && "successful".equals(status.trim().toLowerCase());
    }
}
