package com.meltatia.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HTTP;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

class CloseableHttpClientFactoryBeanTest {
	private final ApplicationProperties props = new ApplicationProperties(ApplicationConfig.mock().factory());

	@Test
	void soapRequestWithContentLengthSetByHandGoesOut() throws Exception {
		try (ClientAndServer server = ClientAndServer.startClientAndServer(0)) {
			server.when(request("/soap")).respond(response("<pong/>"));
			SimpleBootstrap bootstrap = new SimpleBootstrap(props, AbstractClientTest.AppConfig.class);
			try {
				CloseableHttpClient client = bootstrap.run().getBean(CloseableHttpClient.class);
				HttpPost post = new HttpPost("http://localhost:" + server.getPort() + "/soap");
				post.setHeader("SOAPAction", "urn:ping");
				post.setHeader(HTTP.CONTENT_LEN, "99");
				post.setEntity(new StringEntity("<ping/>", ContentType.TEXT_XML));
				try (CloseableHttpResponse response = client.execute(post)) {
					assertEquals(200, response.getStatusLine().getStatusCode());
				}
				server.verify(request("/soap").withHeader("SOAPAction", "urn:ping").withHeader(HTTP.CONTENT_LEN, "7"));
			} finally {
				bootstrap.shutdown();
			}
		}
	}

	@Test
	void aProxiedRequestThatFailsIsNotSentAgainToItsOrigin() throws Exception {
		try (ClientAndServer server = ClientAndServer.startClientAndServer(0)) {
			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties(cfg.factory());
			// nothing listens on the mock proxy's port
			cfg.setLocalProperty(props.MOCK_HTTP_PROXY.getKey(), "http://localhost:" + PlatformUtil.findAvailableTcpPort());
			cfg.setLocalProperty(props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), ".*/items");
			SimpleBootstrap bootstrap = new SimpleBootstrap(props, AbstractClientTest.AppConfig.class);
			try {
				CloseableHttpClient client = bootstrap.run().getBean(CloseableHttpClient.class);
				assertThrows(HttpHostConnectException.class, () -> client.execute(new HttpGet("http://localhost:" + server.getPort() + "/items")));
				server.verifyZeroInteractions();
			} finally {
				bootstrap.shutdown();
			}
		}
	}

	@Test
	void closingTheContextClosesAClientHandedToHttpClientDisposableBean() {
		SimpleBootstrap bootstrap = new SimpleBootstrap(props, LifecycleConfig.class);
		CloseableHttpClient client = bootstrap.run().getBean(CloseableHttpClient.class);
		bootstrap.shutdown();
		IllegalStateException err = assertThrows(IllegalStateException.class, () -> client.execute(new HttpGet("http://localhost:1/")));
		assertEquals("Connection pool shut down", err.getMessage());
	}

	@Configuration
	@Import(HttpClientDisposableBean.class)
	static class LifecycleConfig {
		// not closed by Spring itself: only HttpClientDisposableBean closes it
		@Bean(destroyMethod = "")
		CloseableHttpClient httpClient() {
			return HttpClients.createDefault();
		}
	}
}
