package com.meltatia.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import okhttp3.Protocol;
import okhttp3.Request;

import org.junit.jupiter.api.Test;

class UnexpectedHttpStatusExceptionTest {
	@Test
	void jaxrsExceptionKeepsStatusBodyAndHeaders() {
		Response response = Response.status(404).entity("missing").header("X-Trace", "a").header("X-Trace", "b").build();
		UnexpectedJaxrsException err = new UnexpectedJaxrsException(response);
		assertEquals(404, err.getStatusCode());
		assertEquals("Not Found", err.getMessage());
		assertEquals("missing", err.getEntity());
		assertEquals(List.of("a", "b"), err.getHeaderValues("X-Trace"));
		assertEquals(Optional.of("a"), err.getFirstHeaderValue("X-Trace"));
		assertEquals(Optional.empty(), err.getFirstHeaderValue("X-Other"));
		assertEquals(List.of(), err.getHeaderValues("X-Other"));
	}

	@Test
	void okHttpExceptionKeepsStatusBodyAndHeaders() {
		okhttp3.Response response = new okhttp3.Response.Builder()
				.request(new Request.Builder().url("http://localhost/").build())
				.protocol(Protocol.HTTP_1_1)
				.code(503)
				.message("Service Unavailable")
				.addHeader("Retry-After", "1")
				.addHeader("Retry-After", "2")
				.build();
		com.meltatia.okhttp.UnexpectedHttpClientException err = new com.meltatia.okhttp.UnexpectedHttpClientException(response, "busy");
		assertEquals("http/1.1 503 Service Unavailable", err.getMessage());
		assertEquals(503, err.getStatusCode());
		assertEquals("busy", err.getEntity());
		assertEquals(List.of("1", "2"), err.getHeaderValues("retry-after"));
		assertEquals(Optional.of("1"), err.getFirstHeaderValue("Retry-After"));
	}
}
