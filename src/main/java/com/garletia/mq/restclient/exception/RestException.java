package com.garletia.mq.restclient.exception;

import com.garletia.mq.restclient.client.Response;

import java.util.Optional;

/**
 * Thrown when a call to a REST server fails
 */
public class RestException extends RuntimeException {

	private final Response response;

	public RestException(String message, Throwable cause, Response response) {
		super(message, cause);
		this.response = response;
	}

	/**
	 * Empty when the exception was built with a null response; otherwise the response is returned
	 * as given.
	 */
	public Optional<Response> getResponse() {
		return Optional.ofNullable(this.response);
	}
}
