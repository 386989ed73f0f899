/*
 * Declares an HttpClient that also builds GET, POST and PUT requests from a path, adds basic
 * credentials, and sends a request and turns its body into a given type, either with or without a
 * status check.
 */
package com.meltatia.http;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URISyntaxException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public interface AdvancedHttpClient extends HttpClient {

	/**
	 * The entity is attached as given, with no conversion.
	 */
	HttpPost preparePost(String path, HttpEntity httpEntity) throws URISyntaxException;

	HttpPut preparePut(String path, HttpEntity httpEntity) throws URISyntaxException, JsonProcessingException;

	HttpPost preparePost(String path, Object payload) throws URISyntaxException, JsonProcessingException;

	HttpRequest addBasicAuth(HttpRequest httpRequest);

	/**
	 * The name-value pairs become query parameters on the built URI.
	 */
	HttpGet prepareGet(String path, NameValuePair... params) throws URISyntaxException;

	<R> R send(final HttpRequestBase req, final Class<R> respClass) throws Exception;

	<R> Pair<StatusLine, R> sendNoStatusCheck(HttpRequestBase req, Class<R> respClass) throws Exception;

}
