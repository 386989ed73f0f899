/*
 * Decides whether an outgoing request goes to the configured mock proxy and, if so, builds its new
 * URI from the proxy's scheme, host and port plus the request's path and raw query. It returns
 * empty when the proxy setting is empty, when no pattern matches, or when anything fails, and logs
 * the failure.
 */
package com.meltatia.http;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.cfg.ApplicationProperties;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockHttpProxyConfiguration extends AbstractBootstrapAware {
	public static final Logger LOG = LoggerFactory.getLogger(MockHttpProxyConfiguration.class);

	public static Optional<String> proxyRequest(ApplicationProperties props, String uriStr) {
		return proxyRequest(props.MOCK_HTTP_PROXY.get(), props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.get(), uriStr);
	}

	public static Optional<String> proxyRequest(String proxy, List<Pattern> applyTo, String uriStr) {
		try {
			URI uri = new URI(uriStr);
			if (StringUtils.isEmpty(proxy)) {
				return Optional.empty();
			}

			// asPredicate uses find semantics, so a pattern matches anywhere in the full URI
			// string.
			boolean apply = applyTo.stream().anyMatch(p -> p.asPredicate().test(uriStr));
			if (apply == false) {
				return Optional.empty();
			}

			return Optional.of(new URIBuilder(proxy).setPath(uri.getPath()).setQuery(uri.getRawQuery()).build().toString());
		} catch (Exception e) {
			LOG.error("Error when proxying request {}", uriStr, e);
			return Optional.empty();
		}
	}
}
