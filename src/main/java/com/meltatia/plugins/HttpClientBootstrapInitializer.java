/*
 * Builds one pooled Apache HTTP client during Spring Boot bootstrap and hands it on to the
 * application context. Every request passes through a wrapped protocol stage that may send it to
 * the mock proxy, then to the regular proxy, and otherwise uses its normal route. Pool limits,
 * socket options, timeouts and keep-alive come from ApplicationProperties, and Micrometer records
 * request timings and pool gauges. initialize first puts the client in the bootstrap registry.
 * When the bootstrap context closes, the client becomes the http-client singleton, paired with a
 * lifecycle bean that closes it; if startup fails, the client is closed at once.
 */
package com.meltatia.plugins;

import com.google.common.net.HostAndPort;
import com.netflix.archaius.api.Property;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.http.HttpClientDisposableBean;
import com.meltatia.http.MockHttpProxyConfiguration;
import com.meltatia.http.ProxyConfiguration;
import com.meltatia.ups.PlainServiceInfo;

import io.micrometer.core.instrument.binder.httpcomponents.MicrometerHttpRequestExecutor;
import io.micrometer.core.instrument.binder.httpcomponents.PoolingHttpClientConnectionManagerMetricsBinder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.protocol.HttpContext;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.BootstrapContextClosedEvent;
import org.springframework.boot.BootstrapRegistry;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SmartApplicationListener;

public class HttpClientBootstrapInitializer extends AbstractBootstrapAware implements BootstrapRegistryInitializer {
	/**
	 * Host, with port when known, of each given service; the LinkedHashSet drops duplicates and is
	 * read only for the dev-mode TLS setup.
	 */
	private final Set<HostAndPort> unsafe = new LinkedHashSet<>();
	private HttpClientBuilder builder;

	public HttpClientBootstrapInitializer() throws Exception {
		this(Collections.emptyList());
	}

	/**
	 * A null collection is treated like an empty one.
	 */
	public HttpClientBootstrapInitializer(Collection<PlainServiceInfo> upss) throws Exception {
		if (upss != null) {
			for (PlainServiceInfo ups : upss) {
				// Guava's fromHost throws IllegalArgumentException for a host string that already
				// carries a port, and that exception escapes the constructor.
				HostAndPort hap = HostAndPort.fromHost(ups.getHost());

				// A port of zero or less leaves the entry host-only: host h with port 8443 becomes
				// h:8443, while with port 0 it stays just h.
				if (ups.getPort() > 0) {
					hap = hap.withDefaultPort(ups.getPort());
				}

				unsafe.add(hap);
			}
		}
	}

	@Override
	public void initialize(BootstrapRegistry registry) {
		builder = new HttpClientBuilder() {
			@Override
			protected ClientExecChain decorateProtocolExec(ClientExecChain protocolExec) {
				// The mock proxy is tried first, so when its patterns match, the regular proxy is
				// never consulted for that request.
				return (route, request, clientContext, execAware) -> {
					try {
						Optional<String> mockProxy = MockHttpProxyConfiguration.proxyRequest(bootstrap.props(), request.getRequestLine().getUri());
						if (mockProxy.isPresent()) {
							// Copies the caller's original request, headers and entity included,
							// and swaps only its URI.
							HttpUriRequest proxyReq = RequestBuilder.copy(request.getOriginal()).setUri(mockProxy.get()).build();
							URI proxyUri = new URI(bootstrap.props().MOCK_HTTP_PROXY.get());
							// A direct route to the proxy host with no proxy hop, so the rewritten
							// request goes straight there and the client's own route is dropped.
							HttpRoute proxyRoute = new HttpRoute(new HttpHost(proxyUri.getHost(), proxyUri.getPort(), proxyUri.getScheme()));
							return protocolExec.execute(proxyRoute, HttpRequestWrapper.wrap(proxyReq), clientContext, execAware);
						}

						Optional<String> proxy = ProxyConfiguration.proxyRequest(bootstrap.props(), request.getRequestLine().getUri());
						if (proxy.isPresent()) {
							HttpUriRequest proxyReq = RequestBuilder.copy(request.getOriginal()).setUri(proxy.get()).build();
							URI proxyUri = new URI(bootstrap.props().HTTP_PROXY.get());
							HttpRoute proxyRoute = new HttpRoute(new HttpHost(proxyUri.getHost(), proxyUri.getPort(), proxyUri.getScheme()));
							return protocolExec.execute(proxyRoute, HttpRequestWrapper.wrap(proxyReq), clientContext, execAware);
						}
					} catch (URISyntaxException | RuntimeException e) {
						// only a proxied request that cannot be built falls back to the original route
						logger.error("Failed to proxy request", e);
					}

					// Reached when no proxy applies or when building the proxied request failed;
					// the request is sent unchanged on the client's chosen route.
					return protocolExec.execute(route, HttpRequestWrapper.wrap(request), clientContext, execAware);
				};
			}
		};

		// A builder with a connection manager of its own ignores an SSL context set on it, so the
		// pool takes the socket factory.
		SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
		// Both conditions must hold; otherwise the library's default factory is used, with the
		// default SSL context and standard hostname checks.
		if (bootstrap.isDevMode() && bootstrap.props().APP_BEHIND_PROXY.get()) {
			// trust the configured hosts' certificates and skip hostname checks in dev mode behind a proxy
			SSL ssl = new SSL();
			ssl.addUntrustedCertificates(unsafe);
			SSLContext sslContext = ssl.build();
			sslSocketFactory = new SSLConnectionSocketFactory(sslContext, new NoopHostnameVerifier());
		}

		// Only http and https are registered, so a request with any other scheme fails when it
		// asks the pool for a connection.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslSocketFactory)
				.build());
		// With 20 per route and 100 in total, at most five hosts can each hold 20 connections at
		// once.
		connectionManager.setDefaultMaxPerRoute(bootstrap.props().TCP_POOL_MAX_PER_ROUTE_SIZE.get());
		connectionManager.setMaxTotal(bootstrap.props().TCP_POOL_MAX_SIZE.get());
		// Applied to each socket the pool opens; its read timeout reuses TCP_SOCKET_TIMEOUT, as
		// requestConfig does.
		connectionManager.setDefaultSocketConfig(socketConfig(bootstrap.props()).build());
		builder.setConnectionManager(connectionManager);

		// Each request is timed and tagged with uriMapper's result rather than its full URI and
		// query.
		builder.setRequestExecutor(MicrometerHttpRequestExecutor.builder(bootstrap.meterRegistry()).uriMapper(this::uriMapper).build());
		new PoolingHttpClientConnectionManagerMetricsBinder(connectionManager, "httpclient-pool").bindTo(bootstrap.meterRegistry());

		builder.setKeepAliveStrategy(keepAliveStrategy(bootstrap.props()));
		builder.setDefaultRequestConfig(requestConfig(bootstrap.props()).build());

		CloseableHttpClient httpClient = builder.build();
		// Lets bootstrap-phase code get the client before any application context exists.
		registry.register(CloseableHttpClient.class, BootstrapRegistry.InstanceSupplier.of(httpClient));
		registry.addCloseListener(new ApplicationListener<BootstrapContextClosedEvent>() {
			@Override
			public void onApplicationEvent(BootstrapContextClosedEvent event) {
				ConfigurableApplicationContext applicationContext = event.getApplicationContext();
				// Closes the client only when startup fails; on a normal run it stays open until
				// the lifecycle bean is destroyed.
				applicationContext.addApplicationListener(new SmartApplicationListener() {
					@Override
					public void onApplicationEvent(ApplicationEvent e) {
						try {
							httpClient.close();
						} catch (IOException err) {
							logger.error(err.getMessage(), err);
						}
					}

					@Override
					public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
						return eventType.equals(ApplicationFailedEvent.class);
					}
				});

				DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();
				// Spring runs no destroy callback for a singleton registered as a ready instance,
				// which is why the lifecycle bean below is added.
				beanFactory.registerSingleton("http-client", httpClient);

				GenericBeanDefinition bean = new GenericBeanDefinition();
				bean.setBeanClass(HttpClientDisposableBean.class);
				bean.setAutowireCandidate(true);
				// Spring builds this bean by injecting the CloseableHttpClient through its
				// constructor; its destroy method then closes the client at shutdown.
				beanFactory.registerBeanDefinition("http-client-lifecycle", bean);
			}
		});
	}

	/**
	 * Returns the source text of a matching METRICS_HTTP_OUT_PATH_MAPPINGS pattern, otherwise the
	 * URI's path, or UNKNOWN when the URI does not parse.
	 */
	private String uriMapper(HttpRequest httpRequest) {
		String uri = httpRequest.getRequestLine().getUri();

		try {
			// A pattern such as /users/\d+ maps a URI ending in /users/42?x=1 to that pattern
			// text; with no mapping, the tag would be /users/42. When several patterns match,
			// findAny does not promise which one is returned.
			Optional<String> mapping = bootstrap.props().METRICS_HTTP_OUT_PATH_MAPPINGS.get().stream().filter(p -> p.asPredicate().test(uri)).map(Pattern::pattern).findAny();
			if (mapping.isPresent()) {
				return mapping.get();
			}

			return new URI(uri).getPath();
		} catch (URISyntaxException e) {
			logger.error("Can't parse URI {}", uri, e);
			return "UNKNOWN";
		}
	}

	/**
	 * Uses the server's Keep-Alive timeout when it sends one; with no header the parent returns
	 * -1, and that case or 0 falls back to TCP_KEEP_ALIVE_TIMEOUT, so 30 seconds gives 30000 ms.
	 */
	public static DefaultConnectionKeepAliveStrategy keepAliveStrategy(final ApplicationProperties props) {
		return new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				long keepAliveDuration = super.getKeepAliveDuration(response, context);
				if (keepAliveDuration <= 0) {
					keepAliveDuration = TimeUnit.SECONDS.toMillis(props.TCP_KEEP_ALIVE_TIMEOUT.get());
				}
				return keepAliveDuration;
			}
		};
	}

	public static RequestConfig.Builder requestConfig(final ApplicationProperties props) {
		return requestConfig(props.TCP_CONNECTION_TIMEOUT, props.TCP_SOCKET_TIMEOUT);
	}

	public static RequestConfig.Builder requestConfig(final Property<Integer> connectTimeout, final Property<Integer> soTimeout) {
		// Both values are read once, in seconds, and converted to milliseconds, so 10 becomes
		// 10000; later property changes do not touch a builder already returned.
		int connectionTimeout = (int) TimeUnit.SECONDS.toMillis(connectTimeout.get());
		int socketTimeout = (int) TimeUnit.SECONDS.toMillis(soTimeout.get());
		RequestConfig.Builder requestCfg = RequestConfig.custom();
		requestCfg.setConnectTimeout(connectionTimeout);
		requestCfg.setSocketTimeout(socketTimeout);
		requestCfg.setCookieSpec(CookieSpecs.STANDARD);
		return requestCfg;
	}

	/**
	 * SO_TIMEOUT uses the same TCP_SOCKET_TIMEOUT seconds converted to milliseconds, so 60 becomes
	 * 60000.
	 */
	public static SocketConfig.Builder socketConfig(ApplicationProperties props) {
		int socketTimeout = (int) TimeUnit.SECONDS.toMillis(props.TCP_SOCKET_TIMEOUT.get());
		SocketConfig.Builder socketCfg = SocketConfig.custom();
		socketCfg.setSoKeepAlive(props.TCP_KEEP_ALIVE.get());
		socketCfg.setSoReuseAddress(props.TCP_REUSE_ADDRESS.get());
		socketCfg.setTcpNoDelay(props.TCP_NODELAY.get());
		socketCfg.setBacklogSize(props.TCP_SOCKET_BACKLOG.get());
		socketCfg.setSoTimeout(socketTimeout);
		return socketCfg;
	}

}
