package com.meltatia.okhttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.ConnectException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.verify.VerificationTimes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class OkHttpClientFactoryBeanTest {
	@Test
	void mockProxyRewriteReachesTheLocalServerAndTheTimerTakesTheUriPattern() throws Exception {
		try (ClientAndServer server = ClientAndServer.startClientAndServer(0)) {
			server.when(request("/items/1")).respond(response("item one"));
			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties(cfg.factory());
			cfg.setLocalProperty(props.MOCK_HTTP_PROXY.getKey(), "http://localhost:" + server.getPort());
			cfg.setLocalProperty(props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), ".*shop\\.example.*");

			SimpleBootstrap bootstrap = new SimpleBootstrap(props, AppConfig.class);
			try {
				OkHttpClient client = bootstrap.run().getBean(OkHttpClient.class);
				Request request = new Request.Builder().url("https://shop.example/items/1").header("URI_PATTERN", "items").build();
				try (Response response = client.newCall(request).execute()) {
					assertEquals(200, response.code());
					assertEquals("item one", response.body().string());
				}
				assertEquals(1, bootstrap.meterRegistry().get("httpcomponents.httpclient.request").tag("uri", "items").timer().count());


				// a proxied call that fails is not sent again to its origin
				cfg.setLocalProperty(props.MOCK_HTTP_PROXY.getKey(), "http://localhost:" + PlatformUtil.findAvailableTcpPort());
				cfg.setLocalProperty(props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), ".*/items/1");
				Request direct = new Request.Builder().url("http://localhost:" + server.getPort() + "/items/1").build();
				assertThrows(ConnectException.class, () -> client.newCall(direct).execute());
				server.verify(request("/items/1"), VerificationTimes.once());
			} finally {
				bootstrap.shutdown();
			}
		}
	}

	@Configuration
	static class AppConfig {
		@Bean
		OkHttpClientFactoryBean okHttpClient(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new OkHttpClientFactoryBean(props, meterRegistry);
		}
	}
}
