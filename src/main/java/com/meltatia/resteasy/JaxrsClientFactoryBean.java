package com.meltatia.resteasy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;
import com.fasterxml.jackson.jakarta.rs.xml.JacksonXMLProvider;
import com.github.robtimus.obfuscation.jackson.databind.ObfuscationModule;
import com.meltatia.cfg.ApplicationProperties;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;
import org.jboss.resteasy.client.jaxrs.internal.ClientInvocation;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class JaxrsClientFactoryBean extends AbstractFactoryBean<ResteasyClientBuilderImpl> {
    private final ApplicationProperties props;
    private final RateLimiterRegistry rateLimiterRegistry;
    private final CloseableHttpClient httpClient;
    private ObjectMapper mapper;
    private Consumer<RequestConfig.Builder> requestConfig;
    private final XmlMapper xmlMapper;

    public JaxrsClientFactoryBean(ApplicationProperties props, RateLimiterRegistry rateLimiterRegistry, CloseableHttpClient httpClient) {
        this.props = Objects.requireNonNull(props);
        this.rateLimiterRegistry = Objects.requireNonNull(rateLimiterRegistry);
        this.httpClient = Objects.requireNonNull(httpClient);
        // Non-singleton, so every getObject call runs createInstance and returns a new builder
        // instead of a cached one.
        setSingleton(false);

        mapper = new ObjectMapper();
        mapper.setDateFormat(new StdDateFormat());
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Unknown response fields are ignored instead of failing deserialization.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.registerModule(ObfuscationModule.defaultModule());

        xmlMapper = new XmlMapper();
        xmlMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        xmlMapper.registerModule(ObfuscationModule.defaultModule());
    }

    /**
     * Replaces only the JSON mapper used by later builders; the XML mapper keeps its constructor
     * setup.
     */
    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Optional callback. While it is null, requests keep the HttpClient's own configuration
     * unchanged.
     */
    public void setRequestConfig(Consumer<RequestConfig.Builder> requestConfig) {
        this.requestConfig = requestConfig;
    }

    @Override
    public Class<?> getObjectType() {
        return ResteasyClientBuilderImpl.class;
    }

    @Override
    protected ResteasyClientBuilderImpl createInstance() throws Exception {
        try {
            // New filter and provider instances are made for each builder, while the mappers and
            // the HttpClient are shared by all builders.
            RootClientFilter rootFilter = new RootClientFilter(props);
            RateLimiterApiClientFilter rateLimiterApiClientFilter = new RateLimiterApiClientFilter(props, rateLimiterRegistry);
            ResteasyJacksonProvider jackson = new ResteasyJacksonProvider(mapper);
            ResteasyJacksonXmlProvider jacksonXml = new ResteasyJacksonXmlProvider(xmlMapper);

            ClientHttpEngine httpEngine = httpEngine();
            return new ResteasyClientBuilderImpl()
                    .httpEngine(httpEngine)
                    .register(rootFilter)
                    .register(rateLimiterApiClientFilter)
                    .register(jackson)
                    .register(jacksonXml);
        }
        catch (Throwable err) {
            // wrapAndThrow rethrows runtime exceptions and errors as they are and wraps checked
            // ones in UndeclaredThrowableException; it never returns normally.
            return ExceptionUtils.wrapAndThrow(err);
        }
    }

    protected ApacheHttpClient43Engine httpEngine() {
        // The false flag tells the engine not to close the injected HttpClient when the engine
        // closes, because the client is shared by every builder.
        return new ApacheHttpClient43Engine(httpClient, false) {
            @Override
            protected void loadHttpMethod(final ClientInvocation request, HttpRequestBase httpMethod) throws Exception {
                super.loadHttpMethod(request, httpMethod);

                if (Objects.nonNull(requestConfig)) {
                    // The callback edits a copy of the client's default config, so the shared
                    // default never changes. The cast requires the injected client to implement
                    // Configurable, or every request fails while a callback is set.
                    RequestConfig.Builder config = RequestConfig.copy(((Configurable) httpClient).getConfig());
                    requestConfig.accept(config);
                    // This is set after super.loadHttpMethod, so it replaces any config the parent
                    // engine put on the request.
                    httpMethod.setConfig(config.build());
                }
            }
        };
    }

    @Provider
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    private static class ResteasyJacksonProvider extends JacksonJsonProvider implements ContextResolver<ObjectMapper> {
        private final ObjectMapper mapper;

        public ResteasyJacksonProvider(ObjectMapper mapper) {
            super(mapper);
            this.mapper = mapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }

    @Provider
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public static class ResteasyJacksonXmlProvider extends JacksonXMLProvider implements ContextResolver<ObjectMapper> {
        private final XmlMapper xmlMapper;

        public ResteasyJacksonXmlProvider(XmlMapper xmlMapper) {
            super(xmlMapper);
            xmlMapper.registerModule(ObfuscationModule.defaultModule());
            this.xmlMapper = xmlMapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            // Returns the shared XML mapper for every type, mirroring the JSON provider.
            return xmlMapper;
        }
    }
}
