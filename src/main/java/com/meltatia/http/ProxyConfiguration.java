/*
 * Rewrites an outgoing request URI for the configured HTTP proxy when the proxy setting is
 * non-empty and any pattern is found in the URI. The result takes scheme, host and port from the
 * proxy, keeps the request's path and raw query, and adds a _pref parameter holding the original
 * scheme, host and port. Empty is returned otherwise, or on any failure, which is logged.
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

public class ProxyConfiguration extends AbstractBootstrapAware {
	public static final Logger LOG = LoggerFactory.getLogger(ProxyConfiguration.class);

	public static Optional<String> proxyRequest(ApplicationProperties props, String uriStr) {
		return proxyRequest(props.HTTP_PROXY.get(), props.HTTP_REQUEST_TO_PROXY_PATTERNS.get(), uriStr);
	}

	public static Optional<String> proxyRequest(String proxy, List<Pattern> applyTo, String uriStr) {
		try {
			URI uri = new URI(uriStr);
			if (StringUtils.isEmpty(proxy)) {
				return Optional.empty();
			}

			boolean apply = applyTo.stream().anyMatch(p -> p.asPredicate().test(uriStr));
			if (apply == false) {
				return Optional.empty();
			}

			String original = new URIBuilder()
					.setScheme(uri.getScheme())
					.setHost(uri.getHost())
					.setPort(uri.getPort())
					.toString();

			return Optional
					.of(
							new URIBuilder(proxy)
									.setPath(uri.getPath())
									.setQuery(uri.getRawQuery())
									.addParameter("_pref", original)
									.build()
									.toString());
		} catch (Exception e) {
			LOG.error("Error when proxying request {}", uriStr, e);
			return Optional.empty();
		}
	}
}
