/*
 * Checks that outgoing JAX-RS calls through a RESTEasy proxy are throttled according to
 * rate-limiter settings in a mock configuration. Each test writes enable flags and limits into
 * cfg, then calls fireSeveralRequests once per round. Each call boots a fresh Spring context from
 * RootContext and starts a local HttpServer that answers /search. It then builds a proxy client
 * carrying a RateLimiterApiClientFilter and sends requests one after another. Successes are
 * counted by the HTTP client timer tagged uri=search and rejections by 429 replies, and both are
 * compared with the expected split.
 */
package com.meltatia.plugins;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.http.CloseableHttpClientFactoryBean;
import com.meltatia.netty.ProxyHttpChannel;
import com.meltatia.resteasy.JaxrsClientFactoryBean;
import com.meltatia.resteasy.RateLimiterApiClientFilter;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.internal.InMemoryRateLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.search.RequiredSearch;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class HttpClientRateLimiterBootstrapInitializerTest {

    /**
     * Used only to log the body of each 200 reply.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpClientRateLimiterBootstrapInitializerTest.class);

    /**
     * Common supertype, so the helpers accept any of the three annotated interfaces and call
     * search() on the proxy without knowing which one it is.
     */
    public interface SearchParent {

        Response search();

    }

    /**
     * Carries a barrier key on both the class and the method, so the tests can enable limiting by
     * simple class name, by class plus method name, or by the method's key methodLevelLimiter.
     */
    @ApiEndpoint(
            rateBarrierKey = "ClassLevelLimiter")
    public interface GoogleApi extends SearchParent {

        @Override
        @Path("/search")
        @GET
        @ApiEndpoint(
                rateBarrierKey = "methodLevelLimiter",
                metricsUri = "search")
        Response search();

    }

    /**
     * The method annotation sets only metricsUri, so ClassLevelLimiter on the interface is the
     * only barrier key in play; runCounterWithOverridePropsOnClass enables and configures that
     * key.
     */
    @ApiEndpoint(
            rateBarrierKey = "ClassLevelLimiter")
    public interface GoogleApiClassLevel extends SearchParent {

        @Override
        @Path("/search")
        @GET
        @ApiEndpoint(
                metricsUri = "search")
        Response search();

    }

    /**
     * No barrier key at either level; runAnnotatedButNoKeySpecifiedClass expects no rejections
     * even with a count of 1.
     */
    @ApiEndpoint
    public interface NoRateKeySpecified extends SearchParent {

        @Override
        @Path("/search")
        @GET
        @ApiEndpoint(
                metricsUri = "search")
        Response search();

    }

    @Test
    public void testClassLevel() throws Throwable {
        ApplicationConfig cfg = ApplicationConfig.mock();
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        Class<? extends SearchParent> limitingClass = GoogleApi.class;
        cfg.setLocalProperty("GoogleApi.rate-limiter.enable", true);// enabling rate limiting only for GoogleAPi class

        runSelectedRequestsWithDirectLimit(cfg, props, limitingClass);
        // all requests will be successful, as default limitation is too low for rate limiter
        cfg.setLocalProperty(props.API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD.getKey(), Duration.ofMillis(1));
        fireSeveralRequests(20, 20, props, new InMemoryRateLimiterRegistry(), limitingClass);
    }

    @Test
    public void testMethodLevel() throws Throwable {
        ApplicationConfig cfg = ApplicationConfig.mock();
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        Class<? extends SearchParent> limitingClass = GoogleApi.class;
        // Here the flag key combines interface name and method name, so limiting is switched on
        // for search only.
        cfg.setLocalProperty("GoogleApi.search.rate-limiter.enable", true);

        runSelectedRequestsWithDirectLimit(cfg, props, limitingClass);
        // all requests will be successful, as default limitation is too low for rate limiter
        cfg.setLocalProperty(props.API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD.getKey(), Duration.ofMillis(1));
        fireSeveralRequests(20, 20, props, new InMemoryRateLimiterRegistry(), limitingClass);
    }

    @Test
    public void runCounterWithOverridePropsOnBarrierKey() throws Throwable {
        ApplicationConfig cfg = ApplicationConfig.mock();
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        Class<? extends SearchParent> limitingClass = GoogleApi.class;
        cfg.setLocalProperty("methodLevelLimiter.rate-limiter.enable", true);
        String limiterKey = "methodLevelLimiter";

        runSelectedReqeustsWithProperties(cfg, props, limitingClass, limiterKey);
    }

    /**
     * Each round rewrites the default period, count and zero timeout, then fires with a new
     * in-memory registry. Example: count 2 with 5 requests expects 2 timer hits and 3 replies of
     * 429. The last round allows 500 permits per minute, so all 5 pass.
     */
    private void runSelectedRequestsWithDirectLimit(
            ApplicationConfig cfg,
            ApplicationProperties props,
            Class<? extends SearchParent> limitingClass) throws Throwable {
        // run first request successfully
        applyRateLimitDirectly(30, 1, cfg, props);
        fireSeveralRequests(5, 1, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 1/1, others have to fail. Now run second one successfully
        applyRateLimitDirectly(30, 2, cfg, props);
        fireSeveralRequests(5, 2, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 2/2, others have to fail. Now run 5 successfully
        applyRateLimitDirectly(30, 5, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 5/5, others have to fail. Now run 10 successfully
        applyRateLimitDirectly(30, 10, cfg, props);
        fireSeveralRequests(20, 10, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // generous limit, all requests succeed
        applyRateLimitDirectly(1, 500, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
    }

    /**
     * Same rounds as runSelectedRequestsWithDirectLimit, but the limits go under the barrier key.
     * The last round passes a 1-minute timeout, which does not change the outcome because 500
     * permits exceed the 5 requests.
     */
    private void runSelectedReqeustsWithProperties(
            ApplicationConfig cfg,
            ApplicationProperties props,
            Class<? extends SearchParent> limitingClass,
            String limiterKey) throws Throwable {

        // Period 30 minutes, one permit, zero timeout.
        setPropertiesByLimitingKey(limiterKey, 30, 1, 0, cfg);
        // run first request successfully
        fireSeveralRequests(5, 1, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 1/1, others have to fail. Now run second one successfully
        setPropertiesByLimitingKey(limiterKey, 30, 2, 0, cfg);
        fireSeveralRequests(5, 2, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 2/2, others have to fail. Now run 5 successfully
        setPropertiesByLimitingKey(limiterKey, 30, 5, 0, cfg);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 5/5, others have to fail. Now run 10 successfully
        setPropertiesByLimitingKey(limiterKey, 30, 10, 0, cfg);
        fireSeveralRequests(20, 10, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // generous limit, all requests succeed
        setPropertiesByLimitingKey(limiterKey, 1, 500, 1, cfg);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
    }

    @Test
    public void runCounterWithOverridePropsOnClass() throws Throwable {
        ApplicationConfig cfg = ApplicationConfig.mock();
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        Class<? extends SearchParent> limitingClass = GoogleApiClassLevel.class;
        cfg.setLocalProperty("ClassLevelLimiter.rate-limiter.enable", true);
        String limiterKey = "ClassLevelLimiter";

        runSelectedReqeustsWithProperties(cfg, props, limitingClass, limiterKey);
    }

    @Test
    public void runCounterWithNoEnabledInProps() throws Throwable {
        ApplicationConfig cfg = ApplicationConfig.mock();
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        Class<? extends SearchParent> limitingClass = GoogleApi.class;

        // run 5 requests under default rule - success
        applyRateLimitDirectly(30, 1, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 5/1, others have to succeed. Now run 5 successfully
        applyRateLimitDirectly(30, 2, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 5/2, others have to succeed. Now run 5 successfully
        applyRateLimitDirectly(30, 5, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // completed 5/5, others have to succeed. Now run 20 successfully
        applyRateLimitDirectly(30, 10, cfg, props);
        fireSeveralRequests(20, 20, props, new InMemoryRateLimiterRegistry(), limitingClass);
        // generous limit, all requests succeed
        applyRateLimitDirectly(1, 500, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);
    }

    @Test
    public void runAnnotatedButNoKeySpecifiedClass() throws Throwable {
        ApplicationConfig cfg = ApplicationConfig.mock();
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        Class<? extends SearchParent> limitingClass = NoRateKeySpecified.class;

        applyRateLimitDirectly(30, 1, cfg, props);
        fireSeveralRequests(5, 5, props, new InMemoryRateLimiterRegistry(), limitingClass);// all five will run evenly
    }

    /**
     * @param toRun
     *            - how many requests to run
     * @param succeedRunsExpected
     *            - how much requests are expected to be successfully completed
     * @param limitingClass
     *            - interface with annotation, on which rate limiting rules will be applied
     */
    public void fireSeveralRequests(
            // number, how much requests to run sequentially
            int toRun,
            // how much requests are expected to be completed, the rest (toRun-succeedRuns) are expected to be rejected with 429
            int succeedRunsExpected,
            ApplicationProperties props,
            RateLimiterRegistry rateLimiterRegistry,
            Class<? extends SearchParent> limitingClass) throws Throwable {
        // The free port is chosen first because both the mock server and the client base URI need
        // it.
        int port = PlatformUtil.findAvailableTcpPort();
        // A new bootstrap per call gives each round its own context and meter registry, so the
        // timer count starts again from zero and permits used in one round don't carry into the
        // next.
        SimpleBootstrap bootstrap = new SimpleBootstrap(props, new Class<?>[] { RootContext.class });
        ConfigurableApplicationContext context = bootstrap.run();

        // The filter gets the registry passed in by the caller, while setupHttpClient hands the
        // bootstrap's own registry to the client factory bean.
        RateLimiterApiClientFilter rateLimiterApiClientFilter = new RateLimiterApiClientFilter(props, rateLimiterRegistry);
        int timerCounterReal = 0;
        int counterLimiter = 0;
        // Started before the try block, so the finally clause can always stop it.
        HttpServer httpServer = mockHttpServerLocal(port);
        try {
            ResteasyWebTarget webTarget = setupHttpClient(port, props, bootstrap.rateLimiterRegistry(), context, rateLimiterApiClientFilter);
            SearchParent googleApi = webTarget.proxy(limitingClass);
            // Requests run sequentially, and try-with-resources closes each Response before the
            // next request.
            for (int i = 0; i < toRun; i++)
                try (Response reply = googleApi.search()) {
                    // A status other than 200 or 429 adds to neither tally, so it would surface as
                    // a mismatch in the final assertions.
                    if (reply.getStatus() == Response.Status.OK.getStatusCode())
                        log.debug(IOUtils.toString((InputStream) reply.getEntity(), StandardCharsets.UTF_8));
                    else if (reply.getStatus() == Response.Status.TOO_MANY_REQUESTS.getStatusCode())
                        counterLimiter++;

                    // RequiredSearch.timer() throws when no matching meter exists. The count is
                    // overwritten on each pass, so after the loop it holds the cumulative number
                    // of recorded client requests.
                    RequiredSearch search = bootstrap.meterRegistry().get("httpcomponents.httpclient.request").tag("uri", "search");
                    Timer timer = search.timer();
                    Assertions.assertNotNull(timer);
                    timerCounterReal = (int) timer.count();
                }

        } finally {
            // Runs before the assertions, so the context and server are released even when a
            // request throws.
            bootstrap.shutdown();
            httpServer.stop(0);
        }
        // timerCounterReal holds the last timer count read, which counts requests that reached
        // the HTTP client, so limiter rejections never add to it.
        Assertions.assertEquals(succeedRunsExpected, timerCounterReal);
        // Example: 20 fired with 10 expected to succeed requires exactly 10 replies of 429.
        Assertions.assertEquals(toRun - succeedRunsExpected, counterLimiter);
    }

    // private methods

    private static ResteasyWebTarget setupHttpClient(
            int port,
            ApplicationProperties props,
            RateLimiterRegistry rateLimiterRegistry,
            ConfigurableApplicationContext context,
            RateLimiterApiClientFilter rateLimiterApiClientFilter) throws Exception {
        // The client comes from the httpClient bean in RootContext, whose factory receives a meter
        // registry.
        CloseableHttpClient httpClient = context.getBean(CloseableHttpClient.class);
        JaxrsClientFactoryBean jaxrs = new JaxrsClientFactoryBean(props, rateLimiterRegistry, httpClient);
        // The filter is registered on the builder before build(), so every request from the
        // resulting client passes through it. requireNonNull fails at once if the factory returns
        // no builder.
        ResteasyClient client = Objects.requireNonNull(jaxrs.getObject()).register(rateLimiterApiClientFilter).build();
        return client.target(new URIBuilder().setScheme("http").setHost("localhost").setPort(port).build());
    }

    // periodP - minutes for period of time
    // countP - amount of permitted updates at that period of time
    private static void applyRateLimitDirectly(int periodP, int countP, ApplicationConfig cfg, ApplicationProperties props) {
        // Period is given in minutes; a 30-minute period means permits cannot refresh while a
        // round runs.
        cfg.setLocalProperty(props.API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD.getKey(), Duration.ofMinutes(periodP));
        cfg.setLocalProperty(props.API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT.getKey(), countP);
        // Zero timeout, written on every call, so each round uses the same timeout setting.
        cfg.setLocalProperty(props.API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT.getKey(), Duration.ofMinutes(0));
    }

    // period - minutes for period of time
    // count - amount of permitted updates at that period of time
    private static void setPropertiesByLimitingKey(String limiterKey, int period, int count, int timeout, ApplicationConfig cfg) {
        // Keys take the form rate-limiter.<key>.period; for example, key ClassLevelLimiter yields
        // rate-limiter.ClassLevelLimiter.count for the count.
        cfg.setLocalProperty("rate-limiter." + limiterKey + ".period", Duration.ofMinutes(period));
        cfg.setLocalProperty("rate-limiter." + limiterKey + ".count", count);
        cfg.setLocalProperty("rate-limiter." + limiterKey + ".timeout", Duration.ofMinutes(timeout));
    }

    private static HttpServer mockHttpServerLocal(int port) throws IOException {
        // Backlog 0 lets the JDK server fall back to its system default queue length.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.createContext("/search", (HttpExchange exchange) -> {
            // Fixed JSON body; the declared length equals the byte count, so the client can read
            // the entity fully for logging.
            byte data[] = "{\"success\": true}".getBytes();
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            // Closing the exchange ends the response, which the client needs before its next
            // sequential request.
            exchange.close();
        });

        httpServer.start();

        return httpServer;
    }

    /**
     * Bean definitions loaded into each bootstrap; the CloseableHttpClient that setupHttpClient
     * looks up is produced by the httpClient factory bean here.
     */
    @Configuration
    public static class RootContext {

        @Bean
        public CloseableHttpClientFactoryBean httpClient(ApplicationProperties props, MeterRegistry meterRegistry) {
            return new CloseableHttpClientFactoryBean(props, meterRegistry);
        }

        @Bean
        public ProxyHttpChannel proxyChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry, HealthCheckRegistry healthCheckRegistry) {
            // The channel's port is read from the CLOUD_APP_PORT property rather than the test's
            // free port.
            return new ProxyHttpChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get());
        }

    }

}
