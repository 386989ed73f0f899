/*
 * Wraps a CloseableHttpClient for the one service that a PlainServiceInfo describes. Requests are
 * built against that service's scheme, host and port, get JSON Accept and Content-Type headers,
 * can be given basic credentials, and are sent through the wrapped client. Bodies are written and
 * read with the given Jackson ObjectMapper. send accepts only 200 and 201 and throws on any other
 * status, while sendNoStatusCheck returns the status line together with the body. Every HttpClient
 * method and each service getter passes straight through.
 */
package com.meltatia.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltatia.ups.PlainServiceInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.MDC;
import org.springframework.cloud.util.UriInfoFactory;

public class CommonHttpClient implements AdvancedHttpClient {
	private final CloseableHttpClient http;
	private final ObjectMapper mapper;
	private final PlainServiceInfo si;

	public CommonHttpClient(
			final CloseableHttpClient http,
			final ObjectMapper mapper,
			final PlainServiceInfo si) {
		this.http = Objects.requireNonNull(http);
		this.mapper = Objects.requireNonNull(mapper);
		this.si = Objects.requireNonNull(si);
	}

	@Override
	public HttpPost preparePost(final String path, final HttpEntity httpEntity) throws URISyntaxException {
		HttpPost post = prepareRequest(new HttpPost(), path);
		post.setEntity(httpEntity);
		return post;
	}

	@Override
	public HttpPut preparePut(final String path, final HttpEntity httpEntity) throws URISyntaxException {

		HttpPut put = prepareRequest(new HttpPut(), path);
		put.setEntity(httpEntity);
		return put;
	}

	@Override
	public HttpPost preparePost(final String path, final Object payload) throws URISyntaxException, JsonProcessingException {

		HttpPost post = prepareRequest(new HttpPost(), path);
		// The payload is turned into JSON here, so a serialization error shows up as
		// JsonProcessingException before any request is sent.
		post.setEntity(new StringEntity(mapper.writeValueAsString(payload), ContentType.APPLICATION_JSON));
		return post;
	}

	@Override
	public HttpRequest addBasicAuth(final HttpRequest httpRequest) {
		// The header value is Basic followed by the Base64 of user:password in UTF-8. setHeader
		// replaces any Authorization header already on the request, and the same request object is
		// returned.
		StringBuffer buf = new StringBuffer(si.getUserName());
		buf.append(':').append(si.getPassword());
		httpRequest.setHeader(
				HttpHeaders.AUTHORIZATION,
				"Basic " + Base64
						.getEncoder()
						.encodeToString(
								buf.toString().getBytes(StandardCharsets.UTF_8)));
		return httpRequest;
	}

	@Override
	public HttpGet prepareGet(final String path, final NameValuePair... params) throws URISyntaxException {
		return prepareRequest(new HttpGet(), path, params);
	}

	/**
	 * Every caller passes a new request, which has no Accept or Content-Type yet, so both headers
	 * become application/json; a header that was already there would keep its first value. Query
	 * parameters are added in the given order and encoded by URIBuilder, and a null varargs array
	 * adds none.
	 */
	private <T extends HttpRequestBase> T prepareRequest(final T req, final String path, final NameValuePair... params) throws URISyntaxException {
		URIBuilder uriBuilder = toUriBuilder(path);
		if (params != null) {
			for (NameValuePair p : params) {
				uriBuilder.addParameter(p.getName(), p.getValue());
			}
		}
		req.setURI(uriBuilder.build());
		req.setHeader(HttpHeaders.ACCEPT, Arrays.stream(req.getHeaders(HttpHeaders.ACCEPT)).findFirst().map(NameValuePair::getValue).orElse(ContentType.APPLICATION_JSON.getMimeType()));
		req.setHeader(HttpHeaders.CONTENT_TYPE, Arrays.stream(req.getHeaders(HttpHeaders.CONTENT_TYPE)).findFirst().map(NameValuePair::getValue).orElse(ContentType.APPLICATION_JSON.getMimeType()));
		return req;
	}

	public URIBuilder toUriBuilder(String path) {
		URIBuilder uri = new URIBuilder();
		uri.setScheme(si.getScheme());
		uri.setHost(si.getHost());
		// A port of zero or less is left out, so the URI uses the scheme's default port. The path
		// is set as given.
		if (si.getPort() > 0) {
			uri.setPort(si.getPort());
		}
		uri.setPath(path);
		return uri;
	}

	@Override
	public <R> R send(final HttpRequestBase req, final Class<R> respClass) throws Exception {
		// The request path sits in the logging MDC for the length of the call. It is removed in
		// finally, even when sending or parsing throws.
		MDC.put("path", req.getURI().getPath());
		try (CloseableHttpResponse httpResp = execute(req)) {
			int status = httpResp.getStatusLine().getStatusCode();
			// The body is read in full before the status check, so a failure can carry the text.
			// A reply without a body, such as 204, has no entity and gives null. The response is
			// closed by the try block.
			String text = httpResp.getEntity() == null ? null : EntityUtils.toString(httpResp.getEntity());
			// Only 200 and 201 count as success. Any other status, 204 included, throws with the
			// status line, the body text and the response headers.
			if (HttpStatus.SC_OK != status && HttpStatus.SC_CREATED != status) {
				throw new UnexpectedHttpClientException(httpResp.getStatusLine(), text, httpResp.getAllHeaders());
			} else {
				R resp;
				// A String type gets the raw body; any other type is read from the body by
				// Jackson.
				if (respClass == String.class) {
					resp = (R) text;
				} else {
					resp = mapper.readValue(text, respClass);
				}
				return resp;
			}
		} finally {
			MDC.remove("path");
		}
	}

	@Override
	public <R> Pair<StatusLine, R> sendNoStatusCheck(final HttpRequestBase req, final Class<R> respClass) throws Exception {
		MDC.put("path", req.getURI().getPath());
		try (CloseableHttpResponse httpResp = execute(req)) {
			StatusLine status = httpResp.getStatusLine();
			String text = httpResp.getEntity() == null ? null : EntityUtils.toString(httpResp.getEntity());
			R resp;
			// A missing body gives null for any type, and a String type gets the raw text. Only a
			// body that is present, for a type other than String, goes to Jackson.
			if (respClass == String.class || text == null) {
				resp = respClass.cast(text);
			} else {
				resp = mapper.readValue(text, respClass);
			}
			return Pair.of(status, resp);
		} finally {
			MDC.remove("path");
		}
	}

	/**
	 * The execute methods pass straight to the wrapped client. The ones that take a
	 * ResponseHandler let the client release the response. The others return an open response that
	 * the caller must close, as send does with try-with-resources.
	 */
	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return http.execute(target, request, context);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return http.execute(request, context);
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return http.execute(request);
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return http.execute(target, request);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		return http.execute(request, responseHandler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
		return http.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
		return http.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
		return http.execute(target, request, responseHandler, context);
	}

	@Deprecated
	@Override
	public HttpParams getParams() {
		return http.getParams();
	}

	@Deprecated
	@Override
	public ClientConnectionManager getConnectionManager() {
		return http.getConnectionManager();
	}

	/**
	 * Closes the wrapped client itself, not just this wrapper.
	 */
	public void close() throws IOException {
		http.close();
	}

	/**
	 * These getters return the service info's values unchanged.
	 */
	public UriInfoFactory getUriInfoFactory() {
		return si.getUriInfoFactory();
	}

	public String getUri() {
		return si.getUri();
	}

	public String getUserName() {
		return si.getUserName();
	}

	public String getPassword() {
		return si.getPassword();
	}

	public String getHost() {
		return si.getHost();
	}

	public int getPort() {
		return si.getPort();
	}

	public String getPath() {
		return si.getPath();
	}

	public String getQuery() {
		return si.getQuery();
	}

	public String getScheme() {
		return si.getScheme();
	}

	public String getSchemeSpecificPart() {
		return si.getSchemeSpecificPart();
	}

	public String getId() {
		return si.getId();
	}
}
