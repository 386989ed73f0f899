/*
 * Plugs into Apache HttpClient as its request executor and times each exchange that passes through
 * super.execute. A sample starts before the call and the status is set once a response comes back.
 * In finally, the method, the mapped uri, the status and the tags from AdditionalTagsMapper are
 * combined, and the sample stops on the timer for that tag set. Instances come only from the
 * Builder.
 */
package com.meltatia.http;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Times every request as "httpcomponents.httpclient.request", tagged with its method, the uri the
 * mapper gives, the status ("IO_ERROR" when the exchange fails) and the tags of the
 * ADDITIONAL_TAGS header.
 */
public class CustomMicrometerHttpRequestExecutor extends HttpRequestExecutor {
	private static final String METER_NAME = "httpcomponents.httpclient.request";

	private final MeterRegistry registry;
	private final Function<HttpRequest, String> uriMapper;
	private final AdditionalTagsMapper additionalTagsMapper = new AdditionalTagsMapper();

	/**
	 * Both values are checked here, so build() without uriMapper set throws NullPointerException.
	 */
	private CustomMicrometerHttpRequestExecutor(MeterRegistry registry, Function<HttpRequest, String> uriMapper) {
		this.registry = Objects.requireNonNull(registry);
		this.uriMapper = Objects.requireNonNull(uriMapper);
	}

	public static Builder builder(MeterRegistry registry) {
		return new Builder(registry);
	}

	@Override
	public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {
		Timer.Sample sample = Timer.start(registry);
		// Stays IO_ERROR whenever super.execute throws, so failed exchanges are still timed.
		String status = "IO_ERROR";
		try {
			HttpResponse response = super.execute(request, conn, context);
			status = Integer.toString(response.getStatusLine().getStatusCode());
			return response;
		} finally {
			Tags tags = Tags.of(
					Tag.of("method", request.getRequestLine().getMethod()),
					Tag.of("uri", uriMapper.apply(request)),
					Tag.of("status", status)).and(additionalTagsMapper.apply(request));
			// Micrometer returns the timer already registered for the same name and tags, so for
			// example every GET to one mapped uri answered with 200 adds to a single timer.
			sample.stop(Timer.builder(METER_NAME).tags(tags).register(registry));
		}
	}

	public static class Builder {
		private final MeterRegistry registry;
		private Function<HttpRequest, String> uriMapper;

		private Builder(MeterRegistry registry) {
			this.registry = registry;
		}

		public Builder uriMapper(Function<HttpRequest, String> uriMapper) {
			this.uriMapper = uriMapper;
			return this;
		}

		public CustomMicrometerHttpRequestExecutor build() {
			return new CustomMicrometerHttpRequestExecutor(registry, uriMapper);
		}
	}
}
