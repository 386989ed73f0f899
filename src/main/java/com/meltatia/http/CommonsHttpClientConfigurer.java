/*
 * Defines a hook that receives an HTTP client builder before building.
 */
package com.meltatia.http;

import org.apache.http.impl.client.HttpClientBuilder;

public interface CommonsHttpClientConfigurer {
	void configureHttpClient(HttpClientBuilder httpClientBuilder) throws Exception;
}
