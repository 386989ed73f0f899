/*
 * Builds the single Apache HTTP client a Spring context uses, set up from ApplicationProperties
 * and measured with Micrometer. getBuilder puts together a pooled connection manager, socket and
 * request timeouts, keep-alive, optional retries, a SOAP header interceptor and a request executor
 * that records timings. It also wraps the protocol step so that matching URIs are sent to a mock
 * proxy or a regular proxy. createInstance builds the client from that builder, and
 * destroyInstance closes it when the context shuts down. The static helpers each build one piece
 * from the properties and can be used on their own.
 */
package com.meltatia.http;

import com.netflix.archaius.api.Property;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.httpcomponents.PoolingHttpClientConnectionManagerMetricsBinder;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class CloseableHttpClientFactoryBean extends AbstractFactoryBean<CloseableHttpClient> implements BeanNameAware {
	protected final Logger log = LoggerFactory.getLogger(getClass());
	protected final ApplicationProperties props;
	protected final MeterRegistry meterRegistry;
	/**
	 * Spring calls setBeanName before the singleton is created, so this is set by the time
	 * getBuilder names the pool metrics.
	 */
	protected String beanName;

	public CloseableHttpClientFactoryBean(final ApplicationProperties props, final MeterRegistry meterRegistry) {
		this.props = Objects.requireNonNull(props);
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
		// Singleton mode makes Spring create the client once and give every caller that same
		// instance. It is also what makes destroyInstance run at shutdown.
		setSingleton(true);
	}

	@Override
	public void setBeanName(String name) {
		this.beanName = name;
	}

	@Override
	public Class<?> getObjectType() {
		return CloseableHttpClient.class;
	}

	/**
	 * Each call returns a new builder with its own connection pool and registers its own pool
	 * gauges.
	 */
	public HttpClientBuilder getBuilder() {
		HttpClientBuilder builder = new HttpClientBuilder() {

			@Override
			protected ClientExecChain decorateProtocolExec(final ClientExecChain protocolExec) {
				// Every request passes through here before the protocol step. The mock proxy is
				// checked first, so a URI that matches both pattern lists goes to the mock proxy.
				// If neither proxy applies, or building the proxied request throws, the request
				// runs on its original route unchanged. A proxied request that fails to send is not
				// sent again on the original route.
				return (route, request, clientContext, execAware) -> {
					try { // route matching requests through the mock proxy or the regular proxy
						Optional<URI> mockProxy = proxyMockRequest(props, request.getRequestLine().getUri());
						if (mockProxy.isPresent()) {
							// The copy keeps the original method, headers and entity and replaces
							// only the URI. The route then points straight at the proxy host
							// instead of the target.
							HttpUriRequest proxyReq = RequestBuilder.copy(request.getOriginal()).setUri(mockProxy.get()).build();
							URI proxyUri = new URI(props.MOCK_HTTP_PROXY.get());
							HttpRoute proxyRoute = new HttpRoute(new HttpHost(proxyUri.getHost(), proxyUri.getPort(), proxyUri.getScheme()));
							return protocolExec.execute(proxyRoute, HttpRequestWrapper.wrap(proxyReq), clientContext, execAware);
						} else {
							// This is reached only when the mock proxy does not apply, so the
							// regular proxy is the second choice.
							Optional<URI> proxy = proxyRequest(props, request.getRequestLine().getUri());
							if (proxy.isPresent()) {
								HttpUriRequest proxyReq = RequestBuilder.copy(request.getOriginal()).setUri(proxy.get()).build();
								URI proxyUri = new URI(props.HTTP_PROXY.get());
								HttpRoute proxyRoute = new HttpRoute(new HttpHost(proxyUri.getHost(), proxyUri.getPort(), proxyUri.getScheme()));
								return protocolExec.execute(proxyRoute, HttpRequestWrapper.wrap(proxyReq), clientContext, execAware);
							}
						}
					} catch (URISyntaxException | RuntimeException err) {
						// Errors in building the proxied request are only logged. The request then
						// falls back to its original route.
						log.error("Failed to proxy request", err);
					}
					// The original route and request are used when no proxy matched or when
					// rerouting threw.
					return protocolExec.execute(route, HttpRequestWrapper.wrap(request), clientContext, execAware);
				};
			}
		};

		{// setup interceptors
			// Added first, so it runs ahead of the client's built-in request interceptors.
			builder.addInterceptorFirst(new RemoveSoapHeadersInterceptor());
		}

		{// connection pool settings
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
			connectionManager.setDefaultMaxPerRoute(props.HTTP_POOL_MAX_PER_ROUTE.get());
			// The per-route limit caps connections to one host and the total caps the whole pool,
			// so a per-route value above the total is held to the total.
			connectionManager.setMaxTotal(props.HTTP_POOL_MAX_SIZE.get());
			// These socket options, including the read timeout, apply to every connection the pool
			// opens.
			connectionManager.setDefaultSocketConfig(socketConfig(props).build());

			// validate pooled connections that have been inactive for the configured time
			int validateAfterInactivity = (int) props.TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT.get().toMillis();
			// A zero or negative value leaves the pool's own default validation interval in place.
			if (validateAfterInactivity > 0) {
				connectionManager.setValidateAfterInactivity(validateAfterInactivity);
			}

			long evictIdleConnection = props.TCP_CONNECTION_EVICT_IDLE_TIMEOUT.get().toMillis();
			// A positive value makes the built client run a background thread. That thread closes
			// expired connections and those idle longer than this many milliseconds. Zero turns
			// both off.
			if (evictIdleConnection > 0) {
				builder.evictExpiredConnections();
				builder.evictIdleConnections(evictIdleConnection, TimeUnit.MILLISECONDS);
			}

			// close idle connections immediately
			if (props.TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY.get()) {
				// Each connection is closed once its exchange ends, instead of idling in the pool.
				builder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
			}

			builder.setConnectionManager(connectionManager);
			// Timings are tagged with a URI value chosen in this order: the request's URI_PATTERN
			// header, then a mask pattern that matches the request URI, then the bare path. With a
			// mask /orders/\d+, a request to /orders/42?x=1 is tagged /orders/\d+. With no mask it
			// is tagged /orders/42.
			builder.setRequestExecutor(CustomMicrometerHttpRequestExecutor.builder(meterRegistry).uriMapper(request -> {
				// Read on each request, so a changed mask list takes effect without rebuilding the
				// client.
				List<Pattern> mask = props.HTTP_METRICS_OUTBOUND_PATH_MASK.get();
				Header uriPattern = request.getLastHeader("URI_PATTERN");
				if (uriPattern != null && uriPattern.getValue() != null) {
					return uriPattern.getValue();
				} else {
					String uri = request.getRequestLine().getUri();
					if (CollectionUtils.isNotEmpty(mask)) {
						// asPredicate finds the pattern anywhere in the URI, not only as a full
						// match, and the tag is the pattern's own text.
						Optional<String> mapping = mask.stream().filter(p -> p.asPredicate().test(uri)).map(Pattern::pattern).findAny();
						if (mapping.isPresent()) {
							return mapping.get();
						}
					}
					// URI.create throws if the request line is not a valid URI.
					return URI.create(uri).getPath();
				}
			}).build());
			// The pool gauges are named after the Spring bean, so two client beans report separate
			// pools.
			new PoolingHttpClientConnectionManagerMetricsBinder(connectionManager, "httpclient-" + beanName).bindTo(meterRegistry);
		}

		// keep-alive strategy and default request config
		builder.setKeepAliveStrategy(keepAliveStrategy(props));
		// These are per-request defaults; a request that carries its own config overrides them.
		builder.setDefaultRequestConfig(requestConfig(props).build());

		// optional retry handler
		if (props.HTTP_RETRY_REQUEST_ENABLED.get()) {
			// Built from the retry count and the flag for requests that were already sent. Without
			// this branch the builder keeps its default retry handler.
			builder.setRetryHandler(
					new CustomHttpRequestRetryHandler(
							props.HTTP_RETRY_REQUEST_COUNT.get(),
							props.HTTP_RETRY_ALREADY_SENT_REQUEST_ENABLED.get()));
		}

		return builder;
	}

	@Override
	protected CloseableHttpClient createInstance() throws Exception {
		// Called once because the bean is a singleton, which is the point where the pool and its
		// metrics come into being.
		return getBuilder().build();
	}

	@Override
	protected void destroyInstance(CloseableHttpClient instance) throws Exception {
		if (instance != null) {
			// Closing releases the pooled connections and stops the eviction thread, if one was
			// started.
			instance.close();
		}
	}

	public static DefaultConnectionKeepAliveStrategy keepAliveStrategy(final ApplicationProperties props) {
		return new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				// The parent reads the timeout from the response's Keep-Alive header and returns a
				// negative value when there is none. Only then is the configured timeout used. A
				// header of timeout=5 keeps the connection for 5000 ms; a reply without it keeps
				// it for TCP_KEEP_ALIVE_TIMEOUT.
				long keepAliveDuration = super.getKeepAliveDuration(response, context);
				if (keepAliveDuration <= 0) {
					keepAliveDuration = props.TCP_KEEP_ALIVE_TIMEOUT.get().toMillis();
				}
				return keepAliveDuration;
			}
		};
	}

	public static RequestConfig.Builder requestConfig(final ApplicationProperties props) {
		// Passes both timeout properties on, so they keep their millisecond precision.
		return requestConfig(props.TCP_CONNECTION_TIMEOUT, props.TCP_SOCKET_TIMEOUT);
	}

	public static RequestConfig.Builder requestConfig(long connectTimeout, long soTimeout) {
		// Here the timeouts are whole seconds, so 30 gives 30000 ms and 0 means no timeout. Every
		// overload ends up here, so each config they build gets the standard cookie policy.
		int connectionTimeout = (int) TimeUnit.SECONDS.toMillis(connectTimeout);
		int socketTimeout = (int) TimeUnit.SECONDS.toMillis(soTimeout);
		RequestConfig.Builder requestCfg = RequestConfig.custom();
		requestCfg.setConnectTimeout(connectionTimeout);
		requestCfg.setSocketTimeout(socketTimeout);
		requestCfg.setCookieSpec(CookieSpecs.STANDARD);
		return requestCfg;
	}

	/**
	 * The supplied values are read once, when the config is built, and are counted as seconds.
	 */
	public static RequestConfig.Builder requestConfig(final Supplier<Integer> connectTimeout, final Supplier<Integer> soTimeout) {
		return requestConfig(connectTimeout.get(), soTimeout.get());
	}

	public static RequestConfig.Builder requestConfig(
			final Property<Duration> connectTimeout,
			final Property<Duration> soTimeout) {
		// Durations keep their milliseconds, so 500 ms stays 500 ms and does not become 0 (no
		// timeout).
		int connectTimeoutMillis = (int) connectTimeout.get().toMillis();
		int soTimeoutMillis = (int) soTimeout.get().toMillis();
		// The seconds-based overload is called with zeros only for its cookie setting. Both
		// timeouts are then replaced by the millisecond values.
		return requestConfig(0, 0).setConnectTimeout(connectTimeoutMillis).setSocketTimeout(soTimeoutMillis);
	}

	public static SocketConfig.Builder socketConfig(final ApplicationProperties props) {
		// This is the same socket timeout the request config uses, applied at socket level to each
		// pooled connection.
		int socketTimeout = (int) props.TCP_SOCKET_TIMEOUT.get().toMillis();
		SocketConfig.Builder socketCfg = SocketConfig.custom();
		socketCfg.setSoKeepAlive(props.TCP_KEEP_ALIVE.get());
		socketCfg.setSoReuseAddress(props.TCP_REUSE_ADDRESS.get());
		socketCfg.setTcpNoDelay(props.TCP_NO_DELAY.get());
		socketCfg.setBacklogSize(props.TCP_SOCKET_BACKLOG.get());
		socketCfg.setSoTimeout(socketTimeout);
		return socketCfg;
	}

	public static Optional<URI> proxyRequest(final ApplicationProperties props, String plainUri) {
		if (StringUtils.isEmpty(props.HTTP_PROXY.get())) {
			return Optional.empty();
		}
		List<Pattern> patterns = props.HTTP_REQUEST_TO_PROXY_PATTERNS.get();
		if (CollectionUtils.isEmpty(patterns)) {
			return Optional.empty();
		}
		boolean apply = patterns.stream().anyMatch(p -> p.asPredicate().test(plainUri));
		if (BooleanUtils.isFalse(apply)) {
			return Optional.empty();
		}

		URI uri = URI.create(plainUri);
		URI proxyUri = URI.create(props.HTTP_PROXY.get());
		String orig = new URIBuilder().setScheme(uri.getScheme()).setHost(uri.getHost()).setPort(uri.getPort()).toString();
		return Optional.of(
				URI.create(
						new URIBuilder(uri)
								.setScheme(proxyUri.getScheme())
								.setHost(proxyUri.getHost())
								.setPort(proxyUri.getPort())
								.addParameter("_pref", orig).toString()));
	}

	/**
	 * Uses the same matching and rewriting as proxyRequest, but against the mock settings, and
	 * adds no _pref parameter.
	 */
	public static Optional<URI> proxyMockRequest(final ApplicationProperties props, String plainUri) {
		if (StringUtils.isEmpty(props.MOCK_HTTP_PROXY.get())) {
			return Optional.empty();
		}
		List<Pattern> patterns = props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.get();
		if (CollectionUtils.isEmpty(patterns)) {
			return Optional.empty();
		}
		boolean apply = patterns.stream().anyMatch(p -> p.asPredicate().test(plainUri));
		if (BooleanUtils.isFalse(apply)) {
			return Optional.empty();
		}

		URI uri = URI.create(plainUri);
		URI proxyUri = URI.create(props.MOCK_HTTP_PROXY.get());
		return Optional.of(
				URI.create(
						new URIBuilder(uri)
								.setScheme(proxyUri.getScheme())
								.setHost(proxyUri.getHost())
								.setPort(proxyUri.getPort()).toString()));
	}

	/**
	 * Changes only requests that have a body and a SOAPAction header. It drops any caller-set
	 * Content-Length and Transfer-Encoding headers, so the built-in content interceptor, which
	 * rejects a request that already has them, sets them from the entity instead.
	 */
	public static class RemoveSoapHeadersInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(final HttpRequest request, final HttpContext context) {
			if (request instanceof HttpEntityEnclosingRequest) {
				if (request.getFirstHeader("SOAPAction") != null) {
					if (request.containsHeader(HTTP.TRANSFER_ENCODING)) {
						request.removeHeaders(HTTP.TRANSFER_ENCODING);
					}
					if (request.containsHeader(HTTP.CONTENT_LEN)) {
						request.removeHeaders(HTTP.CONTENT_LEN);
					}
				}
			}
		}
	}
}
