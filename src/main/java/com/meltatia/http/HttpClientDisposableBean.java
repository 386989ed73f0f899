/*
 * Closes the injected HTTP client when Spring destroys this bean at context shutdown; a null
 * client is rejected at construction.
 */
package com.meltatia.http;

import java.util.Objects;

import javax.inject.Inject;

import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.DisposableBean;

public class HttpClientDisposableBean implements DisposableBean {
	private final CloseableHttpClient client;

	@Inject
	public HttpClientDisposableBean(CloseableHttpClient client) {
		this.client = Objects.requireNonNull(client);
	}

	@Override
	public void destroy() throws Exception {
		client.close();
	}
}
