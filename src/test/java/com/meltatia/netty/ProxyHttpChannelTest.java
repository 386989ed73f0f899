package com.meltatia.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.plugins.HttpClientBootstrapInitializerTest;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;

class ProxyHttpChannelTest {
	@Test
	void forwardsToTheOriginInPrefWithoutIt() throws Exception {
		try (ClientAndServer origin = ClientAndServer.startClientAndServer(0)) {
			origin.when(request("/search")).respond(response("found").withStatusCode(201).withHeader("X-Origin", "yes"));
			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties(cfg.factory());
			cfg.setLocalProperty(props.NETTY_VERSION_SEND_HTTP_HEADER.getKey(), true);

			SimpleBootstrap bootstrap = new SimpleBootstrap(props, HttpClientBootstrapInitializerTest.RootContext.class);
			bootstrap.run();
			try {
				HttpClient client = HttpClient.newHttpClient();
				String proxy = "http://localhost:" + props.CLOUD_APP_PORT.get() + "/search?q=a%26b";
				String pref = URLEncoder.encode("http://localhost:" + origin.getPort(), StandardCharsets.UTF_8);
				HttpResponse<String> reply = client.send(HttpRequest.newBuilder(URI.create(proxy + "&_pref=" + pref)).build(), BodyHandlers.ofString());
				assertEquals(201, reply.statusCode());
				assertEquals("found", reply.body());
				assertEquals("yes", reply.headers().firstValue("X-Origin").orElseThrow());
				assertTrue(reply.headers().firstValue(props.NETTY_VERSION_HTTP_HEADER_NAME.get()).isPresent());
				origin.verify(request("/search").withQueryStringParameter("q", "a&b"));
				assertFalse(origin.retrieveRecordedRequests(request("/search"))[0].getQueryStringParameters().containsEntry("_pref"));

				// without an origin there is nowhere to forward to
				assertEquals(400, client.send(HttpRequest.newBuilder(URI.create(proxy)).build(), BodyHandlers.ofString()).statusCode());
			} finally {
				bootstrap.shutdown();
			}
		}
	}
}
