/*
 * Runs the library end to end: the service info built from the first argument is added to a
 * bootstrap over a mock configuration and AppConfig, and the context is started. The scoped JAX-RS
 * client bean is then turned into a proxy for that service, which sends one search with the second
 * argument or a fixed text. AppConfig hands the HTTP client made by its factory bean to the scoped
 * client, and the finally block shuts the context down even when the call fails.
 */
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.http.CloseableHttpClientFactoryBean;
import com.meltatia.http.GoogleApi;
import com.meltatia.json.CommonObjectMapper;
import com.meltatia.resteasy.SimpleScopedJaxRsClient;
import com.meltatia.ups.PlainServiceInfo;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.ws.rs.core.Response;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the library, calls GoogleApi.search on the service at the URL given on the command line
 * and prints the status and the body of the reply. See the README for the command that runs it.
 */
public class SearchExample {
	public static void main(String[] args) throws Exception {
		// Needs at least one argument: args[0] is the service uri, and the id becomes the bean
		// name of this service info in the context.
		PlainServiceInfo search = new PlainServiceInfo("search", args[0]);
		SimpleBootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock().factory()), AppConfig.class);
		// Must happen before run(), which registers the collected service infos only once.
		bootstrap.addUps(search);
		ConfigurableApplicationContext ctx = bootstrap.run();
		try {
			SimpleScopedJaxRsClient<?> client = ctx.getBean(SimpleScopedJaxRsClient.class);
			try (Response reply = ((GoogleApi) client.proxy(search)).search(args.length > 1 ? args[1] : "it works!")) {
				System.out.println("Status: " + reply.getStatus());
				System.out.println(reply.readEntity(String.class));
			}
		} finally {
			bootstrap.shutdown();
		}
	}

	@Configuration(proxyBeanMethods = false)
	public static class AppConfig {
		@Bean
		public CloseableHttpClientFactoryBean httpClient(ApplicationProperties properties, MeterRegistry meterRegistry) {
			return new CloseableHttpClientFactoryBean(properties, meterRegistry);
		}

		@Bean
		public SimpleScopedJaxRsClient<GoogleApi> api(
				ApplicationProperties properties,
				MeterRegistry meterRegistry,
				RateLimiterRegistry rateLimiterRegistry,
				CloseableHttpClientFactoryBean httpClient) throws Exception {
			return new SimpleScopedJaxRsClient<>(properties, meterRegistry, rateLimiterRegistry, httpClient.getObject(), new CommonObjectMapper(), GoogleApi.class);
		}
	}
}
