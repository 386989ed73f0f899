package com.meltatia.http;

import java.util.List;

import lombok.Getter;

/**
 * A response came back with a status the caller did not expect. The message is the status line;
 * the body and the status code are kept, and subclasses look up the response headers.
 */
@Getter
public abstract class UnexpectedHttpStatusException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String status;
	private final String entity;
	private final int statusCode;

	protected UnexpectedHttpStatusException(String status, String entity, int statusCode) {
		// The status line is also the message. Lombok generates getters for status, entity and
		// statusCode.
		super(status);
		this.status = status;
		this.entity = entity;
		this.statusCode = statusCode;
	}

	/**
	 * The base keeps no headers, so each subclass answers from its own response.
	 */
	public abstract List<String> getHeaderValues(String key);
}
