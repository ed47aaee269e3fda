package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

/**
 * Private factory for client exceptions.
 */
public class ExceptionFactory {

    /**
     * Creates a {@link RestException} instance wrapping another exception.
     *
     * @param operation the cause of the operation.
     * @param e         exception to wrap
     * @return a new {@link RestException} instance with the given exception information.
     */
    public static RestException create(String operation, Exception e) {
        return new RestException(createExceptionMessage(operation, e.getMessage()), e, null);
    }

    /**
     * Creates a {@link RestException} instance.
     *
     * @param operation the operation that caused the exception.
     * @return a new {@link RestException} instance with the given exception information.
     */
    public static RestException create(String operation, Response response, String message) {
        return create(operation, response, message, null);
    }

    /**
     * Creates a {@link RestException} instance.
     *
     * @param operation the operation that caused the exception.
     * @return a new {@link RestException} instance with the given exception information.
     */
    public static RestException create(final String operation, final Response response, final String message, final Exception cause) {
        // 404 and 413 map to specific subclasses. All other statuses, and a null response, give a
        // plain RestException.
        if (response != null && response.getStatusCode() == 404) {
            return new ResourceNotFoundException(createExceptionMessage(operation, message), cause, response);
        } else if (response != null && response.getStatusCode() == 413) {
            // Unlike the other cases, the message is passed through raw, not wrapped in the
            // operation text.
            return new PayloadTooLargeException(message, cause, response);
        }

        return new RestException(createExceptionMessage(operation, message), cause, response);
    }

    private static String createExceptionMessage(final String operation, final String message) {
        // For example, operation "send" with a null message gives "An error occurred while
        // executing the operation: send. Cause: -."
        return String.format("An error occurred while executing the operation: %s. Cause: %s.", operation,
                             message != null ? message : "-");
    }
}
