/*
 * Spring factory bean that builds a singleton OkHttpClient from application properties. getBuilder
 * sets up the connection pool, dispatcher limits, timeouts and two interceptors, proxy rewriting
 * before SOAP header removal, and binds Micrometer metrics for requests and for the pool;
 * createInstance builds from it. getUri chooses the URI tag recorded for each request.
 */
package com.meltatia.okhttp;

import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.okhttp.interceptors.ProxyInterceptor;
import com.meltatia.okhttp.interceptors.RemoveSoapHeadersInterceptor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.okhttp3.OkHttpConnectionPoolMetrics;
import io.micrometer.core.instrument.binder.okhttp3.OkHttpMetricsEventListener;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class OkHttpClientFactoryBean extends AbstractFactoryBean<OkHttpClient> implements BeanNameAware {
    protected final ApplicationProperties props;
    protected final MeterRegistry meterRegistry;
    protected String beanName;

    public OkHttpClientFactoryBean(ApplicationProperties props, MeterRegistry meterRegistry) {
        this.props = Objects.requireNonNull(props);
        this.meterRegistry = Objects.requireNonNull(meterRegistry);
        // With singleton set, Spring calls createInstance once and hands out that same client.
        setSingleton(true);
    }

    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public Class<?> getObjectType() {
        return OkHttpClient.class;
    }

    public OkHttpClient.Builder getBuilder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // If idle connections must close at once, the pool keeps zero idle connections; otherwise
        // it keeps up to five for the keep-alive timeout.
        int maxIdleConnections = props.TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY.get() ? 0 : 5;
        ConnectionPool connectionPool = new ConnectionPool(maxIdleConnections, props.TCP_KEEP_ALIVE_TIMEOUT.get().toMillis(), TimeUnit.MILLISECONDS);

        Dispatcher dispatcher = new Dispatcher();
        // The dispatcher caps concurrent asynchronous calls, overall and per host, at the
        // configured pool sizes.
        dispatcher.setMaxRequests(props.HTTP_POOL_MAX_SIZE.get());
        dispatcher.setMaxRequestsPerHost(props.HTTP_POOL_MAX_PER_ROUTE.get());

        // Interceptors run in the order added, so a request is rewritten to a proxy before SOAP
        // framing headers are removed.
        builder
                .addInterceptor(new ProxyInterceptor(props))
                .addInterceptor(new RemoveSoapHeadersInterceptor())
                .retryOnConnectionFailure(true)
                .connectionPool(connectionPool)
                .dispatcher(dispatcher)
                .readTimeout(props.TCP_SOCKET_TIMEOUT.get())
                .connectTimeout(props.TCP_CONNECTION_TIMEOUT.get())
                .eventListener(
                        OkHttpMetricsEventListener
                                .builder(meterRegistry, "httpcomponents.httpclient.request")
                                .uriMapper(this::getUri)
                                .build());

        // Pool metrics are bound for the pool made in this call, with the same idle limit given to
        // it.
        new OkHttpConnectionPoolMetrics(connectionPool, "okhttp.pool", Collections.emptyList(), maxIdleConnections).bindTo(meterRegistry);

        return builder;
    }

    @Override
    protected OkHttpClient createInstance() throws Exception {
        return getBuilder().build();
    }

    private String getUri(Request httpRequest) {
        List<Pattern> mask = props.HTTP_METRICS_OUTBOUND_PATH_MASK.get();
        String uriPattern = httpRequest.header("URI_PATTERN");

        if (StringUtils.isNotEmpty(uriPattern)) {
            return uriPattern;
        }

        String uri = httpRequest.url().uri().toString();

        if (CollectionUtils.isNotEmpty(mask)) {
            Optional<String> mapping = mask.stream().filter(p -> p.asPredicate().test(uri)).map(Pattern::pattern).findAny();
            if (mapping.isPresent()) {
                return mapping.get();
            }
        }

        return URI.create(uri).getPath();
    }
}
