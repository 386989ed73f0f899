package com.meltatia.http;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Retries a failed request up to retryCount times; a request that was already sent is retried
 * only when requestSentRetryEnabled is set.
 */
public class CustomHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {
	/**
	 * A retryCount of 0 turns retrying off. Every other decision is left to the base class.
	 */
	public CustomHttpRequestRetryHandler(int retryCount, boolean requestSentRetryEnabled) {
		super(retryCount, requestSentRetryEnabled);
	}
}
