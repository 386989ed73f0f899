/*
 * Hands out typed proxies of T for remote services, cached per WebTargetConfig. After the base
 * setup, afterPropertiesSet subscribes this object to asFlux(). Each web-target cache it receives
 * replaces the proxy cache with a new one, which builds each entry on first use by proxying the
 * matching web target. The proxy methods build a WebTargetConfig from the service info and
 * timeouts and read through the current cache. That cache is null until the first accept call.
 */
package com.meltatia.resteasy;

import static com.google.common.base.Suppliers.ofInstance;
import static java.util.Objects.requireNonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.netflix.archaius.api.Property;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.cfg.DynamicPropertyFactory;
import com.meltatia.json.CommonObjectMapper;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.springframework.cloud.service.UriBasedServiceInfo;

public class SimpleScopedJaxRsClient<T> extends AbstractJaxRsClient implements Consumer<LoadingCache<AbstractJaxRsClient.WebTargetConfig, ResteasyWebTarget>> {
	private final Class<T> type;
	/**
	 * Volatile so that threads calling proxy see a cache that accept swapped in.
	 */
	private volatile LoadingCache<WebTargetConfig, T> cache;

	public SimpleScopedJaxRsClient(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			RateLimiterRegistry rateLimiterRegistry,
			CloseableHttpClient httpClient,
			CommonObjectMapper mapper,
			Class<T> type) {
		// The fixed mapper is wrapped in a supplier that always returns it, so both constructors
		// reach the base the same way.
		super(props, meterRegistry, rateLimiterRegistry, httpClient, ofInstance(mapper));
		this.type = requireNonNull(type);
	}
	public SimpleScopedJaxRsClient(
			ApplicationProperties props,
			MeterRegistry meterRegistry,
			RateLimiterRegistry rateLimiterRegistry,
			CloseableHttpClient httpClient,
			Supplier<ObjectMapper> mapper,
			Class<T> type) {
		super(props, meterRegistry, rateLimiterRegistry, httpClient, mapper);
		this.type = requireNonNull(type);
	}

	@Override
	public void accept(LoadingCache<WebTargetConfig, ResteasyWebTarget> value) {
		// Proxies in the previous cache are dropped, and each key is proxied again on first use
		// against the new web-target cache.
		cache = CacheBuilder.newBuilder().build(new CacheLoader<WebTargetConfig, T>() {
			@Override
			public T load(WebTargetConfig key) {
				return value.getUnchecked(key).proxy(type);
			}
		});
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		asFlux().subscribe(this);
	}

	@NotInTransactionGuard
	public T proxy(UriBasedServiceInfo ups) {
		DynamicPropertyFactory pf = props.factory();
		// Per-service overrides are keyed by the service id, a dot and the global key, so a
		// service with id billing reads billing. followed by the timeout key.
		Property<Integer> connectionTimeout = pf.get(ups.getId() + "." + props.TCP_CONNECTION_TIMEOUT.getKey(), int.class);
		Property<Integer> socketTimeout = pf.get(ups.getId() + "." + props.TCP_SOCKET_TIMEOUT.getKey(), int.class);
		// Without an override, the global timeout is used, cut to whole seconds: a global value of
		// 1500 ms becomes 1.
		return cache.getUnchecked(
				new WebTargetConfig(
						ups,
						connectionTimeout.orElse((int) props.TCP_CONNECTION_TIMEOUT.get().toSeconds()),
						socketTimeout.orElse((int) props.TCP_SOCKET_TIMEOUT.get().toSeconds())));
	}

	@NotInTransactionGuard
	public T proxy(UriBasedServiceInfo ups, Property<Integer> connectionTimeout, Property<Integer> socketTimeout) {
		// The caller passes the timeout properties directly, with no per-service lookup or global
		// fallback.
		return cache.getUnchecked(new WebTargetConfig(ups, connectionTimeout, socketTimeout));
	}
}
