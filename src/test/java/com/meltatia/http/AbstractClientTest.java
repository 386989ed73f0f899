/*
 * Starts a mock HTTP server, boots a Spring context holding a JAX-RS client for the GoogleApi
 * interface, and calls the server twice through proxies built for the same service entry. The
 * first proxy sees global connection and socket timeouts. The second is built after those are
 * cleared and replaced by keys prefixed with the service id, so both kinds of timeout lookup reach
 * the server. A last property change is then checked against debug lines captured from the
 * AbstractJaxRsClient logger.
 */
package com.meltatia.http;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.json.CommonObjectMapper;
import com.meltatia.resteasy.AbstractJaxRsClient;
import com.meltatia.resteasy.SimpleScopedJaxRsClient;
import com.meltatia.ups.PlainServiceInfo;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import nl.altindag.log.LogCaptor;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class AbstractClientTest {
	private static final Logger log = LoggerFactory.getLogger( AbstractClientTest.class );

	@Test
	public void works() throws Throwable {
		// Port 0 lets the server pick a free port, which is read back with getPort(). Both
		// resources close when the test ends, even on failure.
		try ( ClientAndServer server = ClientAndServer.startClientAndServer( 0 /*random port*/ );
				LogCaptor logCaptor = LogCaptor.forClass( AbstractJaxRsClient.class ) ) {
			// The expectation matches on path only, so each search call gets a 200 whose body is a
			// fresh random UUID, whatever the q value.
			server.when( HttpRequest.request( "/search" ) ).respond( HttpResponse.response( PlatformUtil.randomUUID().toString() ) );
			// The id "google" becomes the prefix of the per-client keys set later, as in google.
			// followed by the timeout key.
			PlainServiceInfo si = new PlainServiceInfo( "google", "http://localhost:" + server.getPort() );

			ApplicationConfig cfg = ApplicationConfig.mock();
			ApplicationProperties props = new ApplicationProperties( cfg.factory() );
			cfg.setDefaultProperty( props.TCP_CONNECTION_TIMEOUT.getKey(), Duration.ofSeconds( 5 ) );
			cfg.setDefaultProperty( props.TCP_SOCKET_TIMEOUT.getKey(), Duration.ofSeconds( 15 ) );

			// The service entry is added before run(), which builds the context from AppConfig.
			SimpleBootstrap bootstrap = new SimpleBootstrap( props, AppConfig.class );
			bootstrap.addUps( si );

			ConfigurableApplicationContext ctx = bootstrap.run();
			try {
				GoogleApiClient client = ctx.getBean( GoogleApiClient.class );
				GoogleApi api = client.proxy( si );

				try ( Response reply = api.search( "it works!" ) ) {
					Assertions.assertEquals( 200, reply.getStatus() );
					log.info( IOUtils.toString( (InputStream) reply.getEntity(), StandardCharsets.UTF_8 ) );
				}

				// now re-build the proxy to show that props allows to override values per client
				cfg.clearDefaultProperty( props.TCP_CONNECTION_TIMEOUT.getKey() );
				cfg.clearDefaultProperty( props.TCP_SOCKET_TIMEOUT.getKey() );

				// The per-client values are plain integers, unlike the Duration defaults set
				// above.
				cfg.setDefaultProperty( si.getId() + "." + props.TCP_CONNECTION_TIMEOUT.getKey(), 15 );
				cfg.setDefaultProperty( si.getId() + "." + props.TCP_SOCKET_TIMEOUT.getKey(), 45 );

				api = client.proxy( si );
				try ( Response reply = api.search( "it works again!" ) ) {
					Assertions.assertEquals( 200, reply.getStatus() );
					log.info( IOUtils.toString( (InputStream) reply.getEntity(), StandardCharsets.UTF_8 ) );
				}

				// one more change re-creates the client once, not once for every cache loaded so far
				cfg.setDefaultProperty( si.getId() + "." + props.TCP_CONNECTION_TIMEOUT.getKey(), 20 );
				// The count is taken right after the setter, with no request in between. It must
				// be exactly one even though two proxies were built for this service.
				Assertions.assertEquals( 1, logCaptor.getDebugLogs().stream().filter( line -> line.endsWith( "changed to: 20" ) ).count() );
			}
			finally {
				// Shutting down in finally closes the context even when an assertion above fails.
				bootstrap.shutdown();
			}
		}
	}

	/**
	 * Binds the scoped client base to GoogleApi; the generic type and the class argument tie the
	 * results of proxy() to that interface.
	 */
	public static class GoogleApiClient extends SimpleScopedJaxRsClient<GoogleApi> {
		public GoogleApiClient(
				ApplicationProperties properties,
				MeterRegistry meterRegistry,
				RateLimiterRegistry rateLimiterRegistry,
				CloseableHttpClient closeableHttpClient,
				CommonObjectMapper objectMapper) {

			super( properties, meterRegistry, rateLimiterRegistry, closeableHttpClient, objectMapper, GoogleApi.class );
		}
	}

	/**
	 * These beans take ApplicationProperties, MeterRegistry and RateLimiterRegistry without
	 * declaring them, so those beans come from the context that SimpleBootstrap builds.
	 */
	@Configuration
	public static class AppConfig {
		@Bean
		public CloseableHttpClientFactoryBean httpClient(ApplicationProperties properties, MeterRegistry meterRegistry) {
			return new CloseableHttpClientFactoryBean( properties, meterRegistry );
		}

		@Bean
		public GoogleApiClient api(
				ApplicationProperties properties,
				MeterRegistry meterRegistry,
				RateLimiterRegistry rateLimiterRegistry,
				CloseableHttpClientFactoryBean httpClient) throws Exception {
			// getObject() pulls the CloseableHttpClient out of the factory bean, which is why this
			// method declares Exception. Each client gets its own CommonObjectMapper.
			return new GoogleApiClient( properties, meterRegistry, rateLimiterRegistry, httpClient.getObject(), new CommonObjectMapper() );
		}
	}
}
