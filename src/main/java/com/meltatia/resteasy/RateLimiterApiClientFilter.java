/*
 * Request filter that throttles outgoing proxy-based calls with Resilience4j limiters chosen by
 * configuration. It picks one key in priority order: "Class.method", then the class simple name,
 * then the ApiEndpoint rateBarrierKey from the method or else the interface. A key is used only
 * when its "<key>.rate-limiter.enable" setting is true, and with no enabled key the request goes
 * out unthrottled. The chosen key names a limiter in the shared registry; when no permit is
 * granted, the request is aborted with a 429 response instead of being sent.
 */
package com.meltatia.resteasy;

import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.cfg.ApplicationProperties;

import io.github.resilience4j.ratelimiter.RateLimiter;
import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.netty.handler.codec.http.HttpResponseStatus;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.client.jaxrs.internal.proxy.ClientInvoker;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RateLimiterApiClientFilter implements ClientRequestFilter, HttpClientBodyPrinter {
    private final ApplicationProperties props;
    private final RateLimiterRegistry rateLimiterRegistry;

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {

        ClientInvoker clientInvoker = clientInvoker(requestContext);
        // A plain call, made without a proxy interface, has no method or interface to limit by.
        if (clientInvoker == null) {
            return;
        }
        Method method = clientInvoker.getMethod();
        // Simple names are used, so same-named classes in different packages share settings and a
        // limiter, e.g. "UserApi.find".
        String className = method.getDeclaringClass().getSimpleName();
        String fullMethodName = className + "." + method.getName();
        // Both flags default to false when not configured.
        boolean classEnabled = props.cfg().get(Boolean.class, className + ".rate-limiter.enable", false);
        boolean methodEnabled = props.cfg().get(Boolean.class, fullMethodName + ".rate-limiter.enable", false);

        // The method setting is checked first, so it wins when both the method and the class are
        // enabled.
        if (methodEnabled) {
            applyLimit(requestContext, fullMethodName);
            return;
        }

        if (classEnabled) {
            applyLimit(requestContext, className);
            return;
        }

        ApiEndpoint api = method.getAnnotation(ApiEndpoint.class);
        Class<?> resourceClass = clientInvoker.getDeclaring();
        ApiEndpoint apiClass = resourceClass.getAnnotation(ApiEndpoint.class);
        String declaredRateBarrierKey = null;

        // The method's key wins over the interface's, and an empty key counts as absent.
        if (api != null && StringUtils.isNotEmpty(api.rateBarrierKey())) {
            declaredRateBarrierKey = api.rateBarrierKey();
        } else if (apiClass != null && StringUtils.isNotEmpty(apiClass.rateBarrierKey())) {
            declaredRateBarrierKey = apiClass.rateBarrierKey();
        }

        boolean rateBarrierKeyEnabled = false;

        if (StringUtils.isNotEmpty(declaredRateBarrierKey)) {
            rateBarrierKeyEnabled = props.cfg().get(Boolean.class, declaredRateBarrierKey + ".rate-limiter.enable", false);
        }

        // A declared key whose enable setting is false or missing applies no limit.
        if (rateBarrierKeyEnabled) {
            applyLimit(requestContext, declaredRateBarrierKey);
        }
    }

    private void applyLimit(ClientRequestContext requestContext, String key) {
        // The prefix names both the limiter and its settings, e.g. key "UserApi" reads
        // "rate-limiter.UserApi.count".
        String rateLimiterKey = "rate-limiter." + key;

        // A configuration registered under this name is reused; otherwise one is built from the
        // properties.
        RateLimiterConfig cfg = rateLimiterRegistry.getConfiguration(rateLimiterKey)
                                                   .orElseGet(() -> createConfig(props, rateLimiterKey));

        // The registry returns any existing limiter with this name unchanged and builds one from
        // cfg only the first time.
        RateLimiter rateLimiter = rateLimiterRegistry.rateLimiter(rateLimiterKey, cfg);

        // acquirePermission may wait up to the configured timeout. On false, abortWith stops the
        // request from being sent and gives the caller a 429 response.
        if (!rateLimiter.acquirePermission()) {
            requestContext.abortWith(Response.status(HttpResponseStatus.TOO_MANY_REQUESTS.code()).build());
        }
    }

    private static RateLimiterConfig createConfig(ApplicationProperties props, String key) {
        // Each setting falls back to its global outgoing default when the keyed value is missing.
        Duration period = props.cfg().get(Duration.class, key + ".period", props.API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD.get());
        Integer count = props.cfg().get(int.class, key + ".count", props.API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT.get());
        Duration timeout = props.cfg().get(Duration.class, key + ".timeout", props.API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT.get());

        // Allows count permits per refresh period, and a caller waits at most the timeout for a
        // permit.
        return RateLimiterConfig.custom().limitRefreshPeriod(period).limitForPeriod(count).timeoutDuration(timeout).build();
    }
}
