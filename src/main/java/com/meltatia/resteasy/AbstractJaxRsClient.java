/*
 * Keeps a Guava LoadingCache that builds one RESTEasy web target per WebTargetConfig, and
 * publishes each cache through a replay-latest Reactor sink so that subscribers to asFlux get the
 * latest emitted cache first. Spring drives the lifecycle: setBeanName runs, then
 * afterPropertiesSet builds and emits the first cache, hands it to the accept hook and marks the
 * client alive, and destroy clears that flag. Each cache load subscribes to the key's two Archaius
 * timeout properties. A later positive value, while the client is alive, drops every listener,
 * then builds and emits a fresh cache. newWebTarget turns a key into a target whose timeouts are
 * given in seconds.
 */
package com.meltatia.resteasy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.netflix.archaius.api.Property;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.UPSs;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.cache.GuavaCacheMetrics;
import io.micrometer.core.instrument.search.Search;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cloud.service.UriBasedServiceInfo;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;

public abstract class AbstractJaxRsClient implements InitializingBean, DisposableBean, BeanNameAware {
    private static final Logger log = LoggerFactory.getLogger(AbstractJaxRsClient.class);
    /**
     * Replay-latest sink: a late subscriber receives only the most recently emitted cache and then
     * each replacement.
     */
    private final Sinks.Many<LoadingCache<WebTargetConfig, ResteasyWebTarget>> sink;
    private final Flux<LoadingCache<WebTargetConfig, ResteasyWebTarget>> flux;
    /**
     * False until afterPropertiesSet finishes and again after destroy; property listeners ignore
     * changes while it is false.
     */
    private final AtomicBoolean alive;
    /**
     * Holds the subscriptions made by loads of the current cache and is emptied before each
     * rebuild; copy-on-write lets the listener unsubscribe and remove entries while it iterates
     * the list.
     */
    private final List<Property.Subscription> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * Cache key for one service endpoint and its two timeout properties; equals and hashCode read
     * the properties' values at call time rather than values captured at construction.
     */
    public static class WebTargetConfig {

        private final UriBasedServiceInfo ups;
        private final Property<Integer> connectionTimeout, socketTimeout;

        public WebTargetConfig(UriBasedServiceInfo ups, Property<Integer> connectionTimeout, Property<Integer> socketTimeout) {
            super();
            this.ups = Objects.requireNonNull(ups);
            this.connectionTimeout = Objects.requireNonNull(connectionTimeout);
            this.socketTimeout = Objects.requireNonNull(socketTimeout);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            // An IOException here is rethrown unchecked by wrapAndThrow, so the final return false
            // is reached only on paths that do not throw.
            try {
                WebTargetConfig that = (WebTargetConfig) o;
                return UPSs.isEquals(ups, that.ups)
                        && Objects.equals(connectionTimeout.get(), that.connectionTimeout.get())
                        && Objects.equals(socketTimeout.get(), that.socketTimeout.get());

            } catch (IOException err) {
                ExceptionUtils.wrapAndThrow(err);
            }
            return false;
        }

        @Override
        public int hashCode() {
            try {
                // Hashes the same three parts that equals compares, so equal keys land in the same
                // bucket; two keys with the same ups and timeouts 5 and 30 hash alike.
                return Objects.hash(UPSs.hashCode(ups), connectionTimeout.get(), socketTimeout.get());
            } catch (IOException err) {
                ExceptionUtils.wrapAndThrow(err);
            }
            return 0;
        }
    }

    protected final ApplicationProperties props;
    protected final MeterRegistry meterRegistry;
    protected final RateLimiterRegistry rateLimiterRegistry;
    protected final CloseableHttpClient httpClient;
    /**
     * Supplier, so each new web target takes mapper.get() at the moment it is built.
     */
    protected final Supplier<ObjectMapper> mapper;
    /**
     * Set by Spring through setBeanName and used only in the rebuild log line.
     */
    protected String beanName;

    protected AbstractJaxRsClient(
            ApplicationProperties props,
            MeterRegistry meterRegistry,
            RateLimiterRegistry rateLimiterRegistry,
            CloseableHttpClient httpClient,
            Supplier<ObjectMapper> mapper) {
        this.alive = new AtomicBoolean();
        this.sink = Sinks.many().replay().latest();
        this.flux = sink.asFlux();
        this.props = Objects.requireNonNull(props);
        this.meterRegistry = Objects.requireNonNull(meterRegistry);
        this.rateLimiterRegistry = Objects.requireNonNull(rateLimiterRegistry);
        this.httpClient = Objects.requireNonNull(httpClient);
        this.mapper = Objects.requireNonNull(mapper);
    }

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Order matters: the cache is emitted before accept so a subclass that subscribes to
        // asFlux inside accept receives it at once, and alive is set last so changes seen during
        // startup do not trigger a rebuild.
        var newInstance = createCache();
        sink.tryEmitNext(newInstance);
        accept(newInstance);
        alive.set(true);
    }

    @Override
    public void destroy() throws Exception {
        // Only stops rebuilds on later property changes.
        alive.set(false);
    }

    /**
     * @return {@link Flux} of {@link ResteasyWebTarget} cache. As soon as any of properties changes - underlying FLUX will return updated {@link ResteasyWebTarget}
     */
    protected Flux<LoadingCache<WebTargetConfig, ResteasyWebTarget>> asFlux() {
        return flux;
    }

    /**
     * callback or horizontal extension point to bind eligible shit, e.g. to invoke {@link #asFlux()} and do shit
     */
    protected void accept(LoadingCache<WebTargetConfig, ResteasyWebTarget> cache) {
    }

    private LoadingCache<WebTargetConfig, ResteasyWebTarget> createCache() {
        // recordStats is needed for GuavaCacheMetrics to report hit, miss and load counts.
        var cache = CacheBuilder.newBuilder().recordStats().build(new CacheLoader<WebTargetConfig, ResteasyWebTarget>() {
            @Override
            public ResteasyWebTarget load(WebTargetConfig key) throws Exception {
                // Every load subscribes to its timeouts; the listeners go when a change replaces
                // the cache, so one property change emits one new cache.
                subscribeOnChange(key.connectionTimeout);
                subscribeOnChange(key.socketTimeout);
                return newWebTarget(key.ups, key.connectionTimeout, key.socketTimeout);
            }
        });

        // Metrics are tagged with the concrete subclass name, so each rebuilt cache takes over the
        // meters of the cache it replaces.
        Search.in(meterRegistry).tag("cache", getClass().getSimpleName()).meters().forEach(meterRegistry::remove);
        // Registers under the same subclass name that was just cleared from the registry.
        GuavaCacheMetrics.monitor(meterRegistry, cache, getClass().getSimpleName());
        return cache;
    }

    private void subscribeOnChange(Property<Integer> property) {
        subscriptions.add(property.subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer val) {
                // Zero or negative values are ignored and the current cache stays; for example, a
                // socket timeout set to 0 keeps the existing targets.
                if (alive.get() && val > 0) {
                    try {
                        log.debug("re-creating Jax-RS client: {}, {} changed to: {}", beanName, property.getKey(), val);
                        // Drops every listener of the current cache before building the next one;
                        // the new cache starts empty, so its own loads register listeners again on
                        // demand.
                        for (Property.Subscription subscription : subscriptions) {
                            subscription.unsubscribe();
                            subscriptions.remove(subscription);
                        }
                        // asFlux subscribers move to the new cache, and the replaced cache is not
                        // emitted again.
                        sink.tryEmitNext(createCache());

                    } catch (Exception err) {
                        // Errors are logged and swallowed, so they do not propagate out of the
                        // property listener.
                        log.error(err.getMessage(), err);
                    }
                }
            }
        }));
    }

    private ResteasyWebTarget newWebTarget(UriBasedServiceInfo ups, Property<Integer> connectionTimeout, Property<Integer> socketTimeout) throws Exception {
        // Builds the base URI from the ups scheme, host and port, and adds its path only when that
        // path is non-empty.
        URIBuilder uri = new URIBuilder().setScheme(ups.getScheme()).setHost(ups.getHost()).setPort(ups.getPort());
        if (StringUtils.isNotEmpty(ups.getPath()))
            uri = uri.setPath(ups.getPath());
        var jaxrs = new JaxrsClientFactoryBean(props, rateLimiterRegistry, httpClient);
        jaxrs.setMapper(mapper.get());
        // Timeout values are read as seconds and converted to milliseconds; for example,
        // connectionTimeout 5 gives 5000 ms and socketTimeout 30 gives 30000 ms.
        jaxrs.setRequestConfig(new Consumer<RequestConfig.Builder>() {
            @Override
            public void accept(RequestConfig.Builder cfg) {
                cfg.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(connectionTimeout.get()));
                cfg.setSocketTimeout((int) TimeUnit.SECONDS.toMillis(socketTimeout.get()));
            }
        });
        // Each web target gets its own RESTEasy client from a new factory bean that shares the
        // injected HTTP client, properties and rate limiter registry.
        var resteasyClient = jaxrs.getObject().build();
        return resteasyClient.target(uri.build());
    }
}
