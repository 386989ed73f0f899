/*
 * OkHttp interceptor that redirects requests whose full URL matches configured regexes to a proxy
 * host by swapping scheme, host and port while keeping path and query. The two static methods
 * compute the rewritten URI from properties and return empty when the proxy property is empty, no
 * patterns are set or none match; intercept consults the mock one before the regular one.
 */
package com.meltatia.okhttp.interceptors;

import com.meltatia.cfg.ApplicationProperties;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites matching request URLs to a mock proxy first, then to a regular proxy; a failure to
 * rewrite is logged and the request goes out unchanged, while a proxied call that fails is not sent
 * again.
 */
public class ProxyInterceptor implements Interceptor {
    protected final ApplicationProperties props;
    protected final Logger log = LoggerFactory.getLogger(getClass());

    public ProxyInterceptor(ApplicationProperties props) {
        this.props = props;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Patterns are tested against this full text, query string included.
        String originalUri = request.url().uri().toString();
        try {
            Optional<URI> mockProxy = proxyMockRequest(props, originalUri);
            if (mockProxy.isPresent()) {
                HttpUrl proxyUrl = HttpUrl.get(mockProxy.get());
                // HttpUrl.get gives null for a URI that is not an http or https URL, and then the
                // next option is tried.
                if (proxyUrl != null) {
                    Request proxyRequest = request.newBuilder().url(proxyUrl).build();
                    return chain.proceed(proxyRequest);
                }
            }
            Optional<URI> proxy = proxyRequest(props, originalUri);
            if (proxy.isPresent()) {
                HttpUrl proxyUrl = HttpUrl.get(proxy.get());
                if (proxyUrl != null) {
                    Request proxyRequest = request.newBuilder().url(proxyUrl).build();
                    return chain.proceed(proxyRequest);
                }
            }
        } catch (RuntimeException err) {
            // Only runtime exceptions are caught here; an IOException from a proxied call reaches
            // the caller and the unchanged request is not tried.
            log.error("Failed to proxy request", err);
        }

        return chain.proceed(request);
    }

    public static Optional<URI> proxyRequest(ApplicationProperties props, String plainUri) {
        if (StringUtils.isEmpty(props.HTTP_PROXY.get())) {
            return Optional.empty();
        }

        List<Pattern> patterns = props.HTTP_REQUEST_TO_PROXY_PATTERNS.get();

        if (CollectionUtils.isEmpty(patterns)) {
            return Optional.empty();
        }

        // asPredicate uses find, so a pattern matching any part of the URI is enough.
        boolean apply = patterns.stream().anyMatch(p -> p.asPredicate().test(plainUri));

        if (BooleanUtils.isFalse(apply)) {
            return Optional.empty();
        }

        URI uri = URI.create(plainUri);
        // A proxy URL without a port gives -1, which URIBuilder leaves out, so the scheme's
        // default port applies.
        URI proxyUri = URI.create(props.HTTP_PROXY.get());
        String orig = new URIBuilder().setScheme(uri.getScheme()).setHost(uri.getHost()).setPort(uri.getPort()).toString();

        return Optional.of(
                URI.create(
                        new URIBuilder(uri)
                                .setScheme(proxyUri.getScheme())
                                .setHost(proxyUri.getHost())
                                .setPort(proxyUri.getPort())
                                .addParameter("_pref", orig)
                                .toString()));

    }

    public static Optional<URI> proxyMockRequest(ApplicationProperties props, String plainUri) {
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

        // Same swap as proxyRequest but with no _pref parameter, so the mock proxy sees only the
        // original path and query.
        return Optional.of(
                URI.create(
                        new URIBuilder(uri)
                                .setScheme(proxyUri.getScheme())
                                .setHost(proxyUri.getHost())
                                .setPort(proxyUri.getPort())
                                .toString()));
    }

}
