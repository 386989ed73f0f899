/*
 * Writes a masked, multi-line debug dump of an outgoing JAX-RS client request. doOutPut calls the
 * write steps in a fixed order (start line, URI, headers, query parameters, cookies, body) into a
 * BufferedWriter over a StringWriter, then flushes, logs the text at debug and closes both
 * writers. writeUri parses the raw query once and returns it, so writeQueryParams can print it
 * without parsing again. Names to mask are merged into one builder from two sources: ApiEndpoint
 * annotations on the invoked resource class and method, and the HTTP_QUERY_PARAMS_TO_MASK and
 * HTTP_HEADERS_TO_MASK properties. Every cookie is fully masked, and the body is written by a copy
 * of the request's ObjectMapper with the logging module added.
 */
package com.meltatia.resteasy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.robtimus.obfuscation.Obfuscator;
import com.github.robtimus.obfuscation.http.HeaderObfuscator;
import com.github.robtimus.obfuscation.http.RequestParameterObfuscator;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.http.HttpProto;
import com.meltatia.resteasy.obfuscate.ObfuscateUtil;

import io.netty.handler.codec.http.QueryStringDecoder;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.RuntimeDelegate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jboss.resteasy.client.jaxrs.internal.ClientConfiguration;
import org.jboss.resteasy.client.jaxrs.internal.proxy.ClientInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpClientRequestPrinter implements HttpClientRequestPrinter {
    private static final Logger log = LoggerFactory.getLogger(DefaultHttpClientRequestPrinter.class);
    /**
     * Shared header delegate that renders a Cookie in its header string form before that string is
     * masked.
     */
    private static RuntimeDelegate.HeaderDelegate<Cookie> COOKIE_PRINTER = RuntimeDelegate.getInstance().createHeaderDelegate(Cookie.class);

    protected final ApplicationProperties props;
    /**
     * Per-instance writers; the whole dump accumulates here and both writers are closed at the end
     * of doOutPut.
     */
    protected final StringWriter writer = new StringWriter();
    protected final BufferedWriter buffer = new BufferedWriter(writer);
    /**
     * Keyed by the request's own ObjectMapper; each distinct mapper is copied once and the copy
     * with the logging module is reused, leaving the original mapper unchanged.
     */
    private final LoadingCache<ObjectMapper, ObjectMapper> objectMappersWithObfuscation = CacheBuilder.newBuilder()
            .build(new CacheLoader<ObjectMapper, ObjectMapper>() {
                @Override
                public ObjectMapper load(ObjectMapper key) {
                    return key.copy().registerModule(ObfuscateUtil.LOGGING_OBFUSCATED_MODULE);
                }
            });

    public DefaultHttpClientRequestPrinter(ApplicationProperties props) {
        super();
        this.props = Objects.requireNonNull(props);
    }

    @Override
    public void writeStart(ClientRequestContext context) throws IOException {
        buffer.write("Request:");
        buffer.newLine();
    }

    @Override
    public Map<String, List<String>> writeUri(ClientRequestContext context) throws IOException {
        ClientInvoker clientInvoker = clientInvoker(context);
        URI uri = context.getUri();
        // Stays empty when the URI has no query, so the masking branch here and the printing in
        // writeQueryParams do nothing.
        Map<String, List<String>> query = Collections.emptyMap();
        if (StringUtils.isNotEmpty(uri.getRawQuery())) {
            // false means the string has no path part, so all of it is read as parameters with
            // decoded values; for example, a=1&a=2&b=x%20y gives a=[1,2] and b=[x y].
            QueryStringDecoder decoder = new QueryStringDecoder(uri.getRawQuery(), false);
            query = decoder.parameters();
        }

        // Rebuilt from scheme, host, port and path only, so the query is re-added below with
        // masked values and any other URI parts are left out.
        URIBuilder builder = new URIBuilder().setScheme(uri.getScheme()).setHost(uri.getHost()).setPort(uri.getPort());
        builder.setPath(uri.getPath());

        if (BooleanUtils.isFalse(query.isEmpty())) {
            // Annotation names go in first and configured names after them, and each name masks
            // its whole value.
            RequestParameterObfuscator.Builder obfuscatorBuilder = addQueryParamsToMask(
                    clientInvoker,
                    RequestParameterObfuscator.builder());
            List<String> toMask = props.HTTP_QUERY_PARAMS_TO_MASK.get();
            if (CollectionUtils.isNotEmpty(toMask)) {
                for (String param : toMask) {
                    obfuscatorBuilder.withParameter(param, Obfuscator.all());
                }
            }
            RequestParameterObfuscator obfuscator = obfuscatorBuilder.build();
            for (Map.Entry<String, List<String>> next : query.entrySet()) {
                String name = next.getKey();
                if (CollectionUtils.isNotEmpty(next.getValue())) {
                    for (String value : next.getValue()) {
                        // Each value is added separately, so repeated parameters keep their count;
                        // with token masked, token=abc becomes token=***.
                        builder.addParameter(name, obfuscator.obfuscateParameter(name, value).toString());
                    }
                }
            }
        }
        // store the uri with obfuscated query params in the request context
        context.setProperty(HttpProto.toCtxName("uri"), builder);
        buffer.write(context.getMethod() + ": " + builder);
        buffer.newLine();

        return query;
    }

    @Override
    public void writeQueryParams(ClientRequestContext context, Map<String, List<String>> query) throws IOException {
        // Builds the same masking rules as writeUri, so each query value prints masked the same
        // way, one value per line.
        ClientInvoker clientInvoker = clientInvoker(context);
        if (MapUtils.isNotEmpty(query)) {
            RequestParameterObfuscator.Builder obfuscatorBuilder = addQueryParamsToMask(
                    clientInvoker,
                    RequestParameterObfuscator.builder());
            List<String> toMask = props.HTTP_QUERY_PARAMS_TO_MASK.get();
            if (CollectionUtils.isNotEmpty(toMask)) {
                for (String param : toMask) {
                    obfuscatorBuilder.withParameter(param, Obfuscator.all());
                }
            }

            RequestParameterObfuscator obfuscator = obfuscatorBuilder.build();
            for (Map.Entry<String, List<String>> next : query.entrySet()) {
                String name = next.getKey();
                if (CollectionUtils.isNotEmpty(next.getValue())) {
                    for (String value : next.getValue()) {
                        buffer.write(String.format("Query: %s = %s", name, obfuscator.obfuscateParameter(name, value)));
                        buffer.newLine();
                    }
                }
            }
        }
    }

    @Override
    public void writeHeaders(ClientRequestContext context) throws IOException {
        ClientInvoker clientInvoker = clientInvoker(context);
        MultivaluedMap<String, String> headers = context.getStringHeaders();
        if (BooleanUtils.isFalse(headers.isEmpty())) {
            // Header names from the invoker's annotations are added first, then those from
            // HTTP_HEADERS_TO_MASK.
            HeaderObfuscator.Builder obfuscatorBuilder = addHeadersToMask(clientInvoker, HeaderObfuscator.builder());
            List<String> toMask = props.HTTP_HEADERS_TO_MASK.get();
            if (CollectionUtils.isNotEmpty(toMask)) {
                for (String header : toMask) {
                    obfuscatorBuilder.withHeader(header, Obfuscator.all());
                }
            }
            HeaderObfuscator obfuscator = obfuscatorBuilder.build();
            for (Map.Entry<String, List<String>> next : headers.entrySet()) {
                String name = next.getKey();
                if (CollectionUtils.isNotEmpty(next.getValue())) {
                    for (String value : next.getValue()) {
                        // Each header value gets its own line and is masked when its name is in
                        // either list; with Authorization listed, every Authorization value prints
                        // as asterisks.
                        buffer.write(String.format("Header: %s = %s", name, obfuscator.obfuscateHeader(name, value)));
                        buffer.newLine();
                    }
                }
            }
        }
    }

    @Override
    public void writeCookies(ClientRequestContext context) throws IOException {
        // No per-name rule is applied to cookies; each rendered cookie string is masked in full.
        Map<String, Cookie> cookies = context.getCookies();
        if (BooleanUtils.isFalse(cookies.isEmpty())) {
            for (Map.Entry<String, Cookie> next : cookies.entrySet()) {
                Cookie cookie = next.getValue();
                String value = COOKIE_PRINTER.toString(cookie);
                buffer.write(String.format("Cookie: %s", Obfuscator.all().obfuscateText(value)));
                buffer.newLine();
            }
        }
    }

    @Override
    public void writeBody(ClientRequestContext context) throws IOException {
        String body = getBody(context.getEntity(), context.getConfiguration(), context.getMediaType());
        // No newline follows the body, and an empty or failed body writes nothing.
        if (StringUtils.isNotEmpty(body))
            buffer.write("Body: " + body);
    }

    /**
     * The mapper is looked up from the client's context resolvers for this media type, and only a
     * ClientConfiguration supports that lookup. Without a mapper, a Form is written as key=v1,v2;
     * pairs, so a=[1,2] gives a=1,2; and any other entity uses toString. Errors are logged and
     * yield an empty body.
     */
    private String getBody(Object entity, Configuration config, MediaType mediaType) {
        if (Objects.nonNull(entity)) {

            try {
                ContextResolver<ObjectMapper> resolver = null;
                ObjectMapper mapper = null;
                if (config instanceof ClientConfiguration) {
                    resolver = ((ClientConfiguration) config).getContextResolver(ObjectMapper.class, mediaType);
                }
                if (resolver != null) {
                    mapper = resolver.getContext(ObjectMapper.class);
                }
                if (mapper != null) {
                    // Writes through the cached copy that has the logging module added, so the
                    // request's own mapper is not modified.
                    return objectMappersWithObfuscation.get(mapper).writeValueAsString(entity);
                } else if (entity instanceof Form) {
                    StringBuffer sb = new StringBuffer();
                    ((Form) entity).asMap().forEach((key, values) -> sb.append(key).append("=").append(String.join(",", values)).append(";"));

                    return sb.toString();
                }

                return entity.toString();

            } catch (Exception e) {
                log.error("Error on preparing request body", e);
                return "";
            }
        }
        return "";
    }

    @Override
    public void doOutPut(ClientRequestContext context) {

        try {
            // writeUri must run before writeQueryParams because it supplies the parsed query map.
            writeStart(context);
            Map<String, List<String>> query = writeUri(context);
            writeHeaders(context);
            writeQueryParams(context, query);
            writeCookies(context);
            writeBody(context);
            // The flush must come before reading the StringWriter, or buffered text would be
            // missing from the log.
            buffer.flush();
            LOGGING_FILTER_LOGGER.debug(writer.toString());
            buffer.close();
            writer.close();
        } catch (IOException err) {
            // Write errors are logged, not rethrown, so doOutPut itself never throws an
            // IOException.
            log.error(err.getMessage(), err);
        }
    }

    /**
     * Annotation masks are collected from both the declaring resource class and the invoked
     * method; either one or both may be absent, and a plain call has no invoker at all.
     */
    protected RequestParameterObfuscator.Builder addQueryParamsToMask(ClientInvoker invoker, RequestParameterObfuscator.Builder obfuscator) {
        if (Objects.isNull(invoker)) {
            return obfuscator;
        }
        Class<?> resource = invoker.getDeclaring();
        Method method = invoker.getMethod();
        Consumer<ApiEndpoint> action = new Consumer<ApiEndpoint>() {
            @Override
            public void accept(ApiEndpoint annotation) {
                if (Objects.nonNull(annotation)) {
                    String[] toMask = annotation.queryParamsToMask();
                    // Guards the annotation's array; an empty array adds nothing.
                    if (toMask != null) {
                        for (String param : toMask) {
                            obfuscator.withParameter(param, Obfuscator.all());
                        }
                    }
                }
            }
        };
        // The class annotation is applied before the method annotation and both add to the same
        // builder, so a name listed in either one is masked.
        action.accept(resource.getAnnotation(ApiEndpoint.class));
        action.accept(method.getAnnotation(ApiEndpoint.class));

        return obfuscator;

    }

    /**
     * Header counterpart of addQueryParamsToMask: reads headersToMask from the ApiEndpoint
     * annotations on the resource class and the invoked method, adds each as a fully masked
     * header, and returns the builder unchanged when there is no invoker.
     */
    protected HeaderObfuscator.Builder addHeadersToMask(ClientInvoker invoker, HeaderObfuscator.Builder obfuscator) {

        if (Objects.isNull(invoker)) {
            return obfuscator;
        }
        Class<?> resource = invoker.getDeclaring();
        Method method = invoker.getMethod();
        Consumer<ApiEndpoint> action = new Consumer<ApiEndpoint>() {
            @Override
            public void accept(ApiEndpoint annotation) {
                if (Objects.nonNull(annotation)) {
                    String[] toMask = annotation.headersToMask();
                    if (toMask != null) {
                        for (String param : toMask) {
                            obfuscator.withHeader(param, Obfuscator.all());
                        }
                    }
                }
            }
        };
        action.accept(resource.getAnnotation(ApiEndpoint.class));
        action.accept(method.getAnnotation(ApiEndpoint.class));

        return obfuscator;

    }
}
