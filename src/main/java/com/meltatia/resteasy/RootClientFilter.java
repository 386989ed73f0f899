/*
 * Logs and tags outgoing JAX-RS client calls. On each request it puts the path and HTTP method in
 * the MDC and prints the request. When the call went through a proxy method annotated with
 * ApiEndpoint, it also adds headers for the metrics URI pattern and the metric tags. On the
 * response it adds the status code to the MDC, buffers RESTEasy entities and prints the exchange.
 * The response filter's finally block then removes all three MDC entries.
 */
package com.meltatia.resteasy;

import static java.util.Arrays.stream;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.http.AdditionalTagsMapper;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.lang.reflect.Method;

import org.jboss.resteasy.client.jaxrs.internal.ClientResponseContextImpl;
import org.jboss.resteasy.client.jaxrs.internal.proxy.ClientInvoker;
import org.slf4j.MDC;

public class RootClientFilter implements ClientRequestFilter, ClientResponseFilter, HttpClientBodyPrinter {
	private final ApplicationProperties props;

	public RootClientFilter(ApplicationProperties props) {
		this.props = props;
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		MDC.put("path", requestContext.getUri().getPath());
		MDC.put("method", requestContext.getMethod());

		// A new printer is built for each request from the shared properties, so the filter keeps
		// no printer state between calls.
		DefaultHttpClientRequestPrinter printer = new DefaultHttpClientRequestPrinter(props);
		printer.doOutPut(requestContext);
		// Only a request built through a proxy interface has an invoker method to read the
		// annotation from; a plain call has none.
		ClientInvoker clientInvoker = clientInvoker(requestContext);
		Method method = nonNull(clientInvoker) ? clientInvoker.getMethod() : null;
		ApiEndpoint api = nonNull(method) ? method.getAnnotation(ApiEndpoint.class) : null;
		if (nonNull(api)) {
			MultivaluedMap<String, Object> headers = requestContext.getHeaders();
			// A null or empty metricsUri adds no URI_PATTERN header.
			if (isNotEmpty(api.metricsUri()))
				headers.add("URI_PATTERN", api.metricsUri());

			// All tags become one header value: each pair is the key, TAG_KEY_VALUE_DELIMITER and
			// the value, and the pairs are joined by TAGS_DELIMITER, so tags env=prod and
			// team=core give one combined string.
			if (nonNull(api.metricTags()) && api.metricTags().length > 0) {
				headers.add(
						AdditionalTagsMapper.ADDITIONAL_TAGS_HEADER,
						stream(api.metricTags()).map(t -> t.key() + AdditionalTagsMapper.TAG_KEY_VALUE_DELIMITER + t.value()).collect(joining(AdditionalTagsMapper.TAGS_DELIMITER)));
			}
		}
	}
	@Override
	public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
		try {
			MDC.put("statusCode", Integer.toString(responseContext.getStatus()));
			DefaultHttpClientResponsePrinter printer = new DefaultHttpClientResponsePrinter(props);

			// Buffering reads the body into memory so both the printer and the caller can read it;
			// other context types are printed without buffering.
			if (responseContext instanceof ClientResponseContextImpl) {
				ClientResponseContextImpl context = (ClientResponseContextImpl) responseContext;
				context.getClientResponse().bufferEntity();
			}

			printer.doOutPut(requestContext, responseContext);
		}
		catch (Throwable err) {
			throw new IOException(err);
		}
		finally {
			// Runs even when printing fails, so the path, method and status code never stay in
			// this thread's MDC.
			MDC.remove("path");
			MDC.remove("method");
			MDC.remove("statusCode");
		}
	}
}
