/*
 * Integration tests that start a Spring context holding an HTTP client and a proxy channel, put a
 * RESTEasy client proxy on top of that client, and check request metrics and debug request
 * logging. Each test gets a free port for the mock config and starts a MockServer on a random
 * port. It then sets proxy properties, runs the bootstrap, and builds the JAX-RS client from the
 * context's CloseableHttpClient and the bootstrap's rate limiter registry. The GoogleApi interface
 * declares the endpoints, and its @ApiEndpoint values set the metric uri tag and extra tags. Every
 * test shuts down the bootstrap and stops the server in a finally block.
 */
package com.meltatia.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.github.robtimus.obfuscation.Obfuscated;
import com.github.robtimus.obfuscation.Obfuscator;
import com.github.robtimus.obfuscation.annotation.ObfuscateAll;
import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.annotations.Tag;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.http.CloseableHttpClientFactoryBean;
import com.meltatia.netty.ProxyHttpChannel;
import com.meltatia.resteasy.HttpClientBodyPrinter;
import com.meltatia.resteasy.JaxrsClientFactoryBean;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.search.RequiredSearch;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.altindag.log.LogCaptor;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

public class HttpClientBootstrapInitializerTest {

    /**
     * Used only to write out the response body in works().
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * webTarget.proxy turns this interface into client calls, with each path resolved against the
     * target's base URI, so the same methods reach the local server in works() and the https host
     * in the other tests.
     */
    public interface GoogleApi {
        /**
         * The metricsUri and metricTags here are what works() asserts: its timer is found under
         * uri "google-search" and carries the tag custom=tag, not the path "/search".
         */
        @Path("/search")
        @GET
        @ApiEndpoint(
                metricsUri = "google-search",
                headersToMask = "X-my-Header2",
                queryParamsToMask = "Password2",
                metricTags = { @Tag(key = "custom", value = "tag") },
                doNotPrintResponseBody = true)
        jakarta.ws.rs.core.Response search(
                @HeaderParam(value = "X-My-Header1") String header1,
                @HeaderParam(value = "X-My-Header2") String header2,
                @QueryParam(value = "q") String query,
                @QueryParam(value = "password") String password,
                @QueryParam(value = "password2") String password2);

        @Path("/test")
        @GET
        jakarta.ws.rs.core.Response test();

        @Path("/searchHidden")
        @POST
        @ApiEndpoint(metricsUri = "google-search")
        @Produces(MediaType.APPLICATION_JSON)
        @Consumes(MediaType.APPLICATION_JSON)
        jakarta.ws.rs.core.Response search(Request request);

        /**
         * Sends a form body, which testHtmlFormData uses to check how repeated parameters are
         * printed.
         */
        @Path("/searchForm")
        @POST
        @ApiEndpoint(metricsUri = "google-search")
        @Produces(MediaType.APPLICATION_JSON)
        @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
        jakarta.ws.rs.core.Response searchForm(Form form);

        /**
         * Public fields are written under their own names, so the logged JSON shows the keys
         * "hidden" and "not_hidden".
         */
        public static class Request {
            @ObfuscateAll
            public Obfuscated<String> hidden;
            public String not_hidden;
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    public void works() throws Throwable {
        // The same free port is given to the mock config and used below as the HTTP_PROXY address.
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        // the origin is a local server, reached through the proxy channel
        ClientAndServer server = ClientAndServer.startClientAndServer(0);
        // An empty request matcher matches every request, so each call gets "it works!" as
        // text/html.
        server.when(HttpRequest.request()).respond(HttpResponse.response("it works!").withHeader("Content-Type", "text/html"));
        cfg.setLocalProperty(props.HTTP_PROXY.getKey(), "http://localhost:" + port);
        // Only URIs containing localhost and the server's port go through the proxy; a server on
        // port 51234 gives the pattern ".*localhost:51234.*".
        cfg.setLocalProperty(props.HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), ".*localhost:" + server.getPort() + ".*");
        // With this on, the response should carry the version header that the assertion below
        // checks for.
        cfg.setLocalProperty(props.NETTY_VERSION_SEND_HTTP_HEADER.getKey(), true);

        // All properties are set before run(), so the beans it creates see them.
        SimpleBootstrap bootstrap = new SimpleBootstrap(props, RootContext.class);
        ConfigurableApplicationContext context = bootstrap.run();
        try {
            // Spring resolves the factory bean declared in RootContext to the CloseableHttpClient
            // it produces.
            CloseableHttpClient httpClient = context.getBean(CloseableHttpClient.class);

            // RESTEasy calls are sent through the context's client, so they share its proxy
            // routing and metrics.
            JaxrsClientFactoryBean jaxrs = new JaxrsClientFactoryBean(props, bootstrap.rateLimiterRegistry(), httpClient);
            ResteasyClient client = jaxrs.getObject().build();
            ResteasyWebTarget webTarget = client.target(new URIBuilder().setScheme("http").setHost("localhost").setPort(server.getPort()).build());
            GoogleApi googleApi = webTarget.proxy(GoogleApi.class);

            String header1 = PlatformUtil.randomUUID().toString(), header2 = PlatformUtil.randomUUID().toString();
            try (Response reply = googleApi.search(header1, header2, "meltatia", "passw0rd", "passw0rd2")) {
                // A search may be answered with a page or with a redirect, so both 200 and 302 are
                // accepted.
                assertTrue(Arrays.asList(200, 302).contains(reply.getStatus()));
                logger.debug(IOUtils.toString((InputStream) reply.getEntity(), StandardCharsets.UTF_8));
                logger.debug("buffer: " + IOUtils.toString((InputStream) reply.getEntity(), StandardCharsets.UTF_8).length());

                // The header name comes from configuration, and a non-null value shows the reply
                // went through the proxy channel.
                assertNotNull(reply.getHeaderString(props.NETTY_VERSION_HTTP_HEADER_NAME.get()));

                // The meter is found by its name and the uri tag from metricsUri; timer() below
                // returns the matching timer.
                RequiredSearch search = bootstrap.meterRegistry().get("httpcomponents.httpclient.request").tag("uri", "google-search");
                Timer timer = search.timer();
                assertNotNull(timer);
                assertNotNull(timer.getId().getTag("status"));
                assertEquals(timer.getId().getTag("method"), "GET");
                assertEquals(timer.getId().getTag("custom"), "tag");
                // One search call has been made on a fresh bootstrap, so the count is one.
                assertEquals(timer.count(), 1L);

            }

            try (Response reply = googleApi.test()) {
                // Reads the body into memory; for this call only the timer under uri "/test" is
                // checked, not its count.
                reply.bufferEntity();
                RequiredSearch search = bootstrap.meterRegistry().get("httpcomponents.httpclient.request").tag("uri", "/test");
                Timer timer = search.timer();
                assertNotNull(timer);
            }

        }
        finally {
            // Both steps sit in finally, so a failed assertion still shuts the context down and
            // frees the server's port.
            bootstrap.shutdown();
            server.stop();
        }
    }

    /**
     * Runs a full bootstrap; the mock proxy sends the request to a local server.
     */
    @SuppressWarnings("unused")
    @Test
    public void testObfuscation() throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        // the request goes to a local server through the mock proxy; the logged URI stays as sent
        ClientAndServer server = ClientAndServer.startClientAndServer(0);
        cfg.setLocalProperty(props.MOCK_HTTP_PROXY.getKey(), "http://localhost:" + server.getPort());
        cfg.setLocalProperty(props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), ".*google.*");

        SimpleBootstrap bootstrap = new SimpleBootstrap(props, RootContext.class);
        ConfigurableApplicationContext context = bootstrap.run();
        try {
            CloseableHttpClient httpClient = context.getBean(CloseableHttpClient.class);

            JaxrsClientFactoryBean jaxrs = new JaxrsClientFactoryBean(props, bootstrap.rateLimiterRegistry(), httpClient);
            ResteasyClient client = jaxrs.getObject().build();
            // The expected log line shows this https URI, not the local server's address.
            ResteasyWebTarget webTarget = client.target(new URIBuilder().setScheme("https").setHost("www.google.com").build());
            GoogleApi googleApi = webTarget.proxy(GoogleApi.class);

            // Captures the logger named after HttpClientBodyPrinter's package plus
            // ".ClientLoggingFilter"; the try block closes the captor at the end.
            try (LogCaptor logCaptor = LogCaptor.forName(HttpClientBodyPrinter.class.getPackage().getName() + ".ClientLoggingFilter")) {
                GoogleApi.Request req = new GoogleApi.Request();
                req.hidden = Obfuscator.all().obfuscateObject("hidden");
                req.not_hidden = "not_hidden";

                // No expectation is registered on the server in this test, so only the logged
                // request is checked; the null check guards the close.
                Response reply = googleApi.search(req);
                if (reply != null) {
                    reply.close();
                }
                // The expected entry lists the method and full URI, then Accept and Content-Type
                // from @Produces and @Consumes, then the JSON body with hidden masked.
                assertTrue(
                        logCaptor
                                .getDebugLogs()
                                .contains(
                                        "Request:\nPOST: https://www.google.com/searchHidden\nHeader: Accept = application/json\n"
                                                + "Header: Content-Type = application/json\nBody: {\"hidden\":\"******\",\"not_hidden\":\"not_hidden\"}"));
            }

        }
        finally {
            bootstrap.shutdown();
            server.stop();
        }
    }

    @SuppressWarnings("unused")
    @Test
    public void testHtmlFormData() throws Throwable {
        int port = PlatformUtil.findAvailableTcpPort();
        ApplicationConfig cfg = ApplicationConfig.mock(port);
        ApplicationProperties props = new ApplicationProperties(cfg.factory());
        // the request goes to a local server through the mock proxy; the logged URI stays as sent
        ClientAndServer server = ClientAndServer.startClientAndServer(0);
        cfg.setLocalProperty(props.MOCK_HTTP_PROXY.getKey(), "http://localhost:" + server.getPort());
        cfg.setLocalProperty(props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), ".*google.*");

        SimpleBootstrap bootstrap = new SimpleBootstrap(props, RootContext.class);
        ConfigurableApplicationContext context = bootstrap.run();
        try {
            CloseableHttpClient httpClient = context.getBean(CloseableHttpClient.class);

            JaxrsClientFactoryBean jaxrs = new JaxrsClientFactoryBean(props, bootstrap.rateLimiterRegistry(), httpClient);
            ResteasyClient client = jaxrs.getObject().build();
            ResteasyWebTarget webTarget = client.target(new URIBuilder().setScheme("https").setHost("www.google.com").build());
            GoogleApi googleApi = webTarget.proxy(GoogleApi.class);

            try (LogCaptor logCaptor = LogCaptor.forName(HttpClientBodyPrinter.class.getPackage().getName() + ".ClientLoggingFilter")) {
                Form form = new Form();
                // The same key is added twice so that the printed form must join its two values.
                form.param("testParam1", "test1");
                form.param("testParam1", "test2");
                form.param("testParam2", "test1");
                Response response = googleApi.searchForm(form);
                if (response != null) {
                    response.close();
                }
                // The expected body joins repeated values with commas and ends each key=value
                // group with a semicolon, so testParam1 shows as test1,test2.
                assertTrue(logCaptor.getDebugLogs().contains("Request:\nPOST: https://www.google.com/searchForm\nHeader: Accept = application/json\n"
                        + "Header: Content-Type = application/x-www-form-urlencoded\nBody: testParam1=test1,test2;testParam2=test1;"));
            }

        }
        finally {
            bootstrap.shutdown();
            server.stop();
        }
    }

    /**
     * The configuration class given to SimpleBootstrap; its bean methods take
     * ApplicationProperties and the registries as parameters, which the context must supply.
     */
    @Configuration
    public static class RootContext {
        @Bean
        public CloseableHttpClientFactoryBean httpClient(ApplicationProperties props, MeterRegistry meterRegistry) {
            // Declaring the factory bean is what lets the tests call
            // getBean(CloseableHttpClient.class).
            return new CloseableHttpClientFactoryBean(props, meterRegistry);
        }

        @Bean
        public ProxyHttpChannel proxyChannel(
                ApplicationProperties props,
                CompositeMeterRegistry meterRegistry,
                HealthCheckRegistry healthCheckRegistry) {
            // The proxy channel is given CLOUD_APP_PORT as its port argument.
            return new ProxyHttpChannel(props, meterRegistry, healthCheckRegistry, props.CLOUD_APP_PORT.get());
        }
    }
}
