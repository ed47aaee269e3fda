package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

/**
 * Thrown when a resource is not found
 */
public class ResourceNotFoundException extends RestException {

	/**
	 * The response may be null; getResponse then returns an empty Optional.
	 */
	public ResourceNotFoundException(String message, Throwable cause, Response response) {
		super(message, cause, response);
	}
}
