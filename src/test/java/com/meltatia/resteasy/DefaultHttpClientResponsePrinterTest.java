package com.meltatia.resteasy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.http.AbstractClientTest;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import nl.altindag.log.LogCaptor;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;

/**
 * Checks the response log written by the client logging filter: masked headers and cookies, and
 * hidden bodies.
 */
class DefaultHttpClientResponsePrinterTest {
	public interface ProfileApi {
		@GET
		@Path("/profile")
		Response profile();

		@GET
		@Path("/profile")
		@ApiEndpoint(doNotPrintResponseBody = true)
		Response hiddenProfile();
	}

	@Test
	void responseLogMasksHeadersAndHttpOnlyCookiesAndHidesMarkedBodies() throws Exception {
		// Port 0 picks a free port; the captor listens to the logger named after the filter class
		// in this package.
		try (ClientAndServer server = ClientAndServer.startClientAndServer(0);
				LogCaptor logCaptor = LogCaptor.forName(HttpClientBodyPrinter.class.getPackage().getName() + ".ClientLoggingFilter")) {
			server.when(request("/profile")).respond(response("name: one")
					.withHeader("Content-Type", "text/plain")
					.withHeader("X-Token", "t0ken")
					.withHeader("Set-Cookie", "session=abc123; Path=/; HttpOnly"));
			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties(cfg.factory());
			// Given in lower case while the server sends "X-Token", so the masked line asserted
			// below shows names match regardless of case.
			cfg.setLocalProperty(props.HTTP_HEADERS_TO_MASK.getKey(), "x-token");

			SimpleBootstrap bootstrap = new SimpleBootstrap(props, AbstractClientTest.AppConfig.class);
			try {
				CloseableHttpClient httpClient = bootstrap.run().getBean(CloseableHttpClient.class);
				ResteasyClient client = new JaxrsClientFactoryBean(props, bootstrap.rateLimiterRegistry(), httpClient).getObject().build();
				ProfileApi api = client.target("http://localhost:" + server.getPort()).proxy(ProfileApi.class);

				try (Response reply = api.profile()) {
					assertEquals("name: one", reply.readEntity(String.class));
				}
				// Each call adds two debug entries and the response is the second, so the three
				// responses sit at indices 1, 3 and 5. Any extra debug line from this logger
				// shifts them.
				String log = logCaptor.getDebugLogs().get(1);
				assertTrue(log.startsWith("Response:\nGET: http://localhost:" + server.getPort() + "/profile\nStatus: 200\n"), log);
				assertTrue(log.contains("Header: X-Token = *****\n"), log);
				assertTrue(log.contains("Cookie: session=****** Domain: null, Path: /,"), log);
				assertTrue(log.endsWith("Body: name: one"), log);

				try (Response reply = api.hiddenProfile()) {
					assertEquals("name: one", reply.readEntity(String.class));
				}
				// doNotPrintResponseBody still returns the body to the caller but logs it as
				// Hidden{*}.
				assertTrue(logCaptor.getDebugLogs().get(3).endsWith("Body: Hidden{*}"));

				// a plain call, made without a proxy interface, is logged too
				try (Response reply = client.target("http://localhost:" + server.getPort() + "/profile").request().get()) {
					assertEquals("name: one", reply.readEntity(String.class));
				}
				assertTrue(logCaptor.getDebugLogs().get(5).endsWith("Body: name: one"));
			} finally {
				bootstrap.shutdown();
			}
		}
	}
}
