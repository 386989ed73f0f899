/*
 * Runs a table of cases through CloseableHttpClientFactoryBean.proxyRequest, which rewrites a
 * request to go to the configured HTTP proxy when one of the configured patterns matches. Path and
 * query are kept and the origin is swapped for the proxy's. A _pref query parameter is added after
 * any existing query, holding the original scheme, host and port URL-encoded. A request that
 * nothing matches yields an empty result.
 */
package com.meltatia.http;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ProxyConfigurationTest {
	/**
	 * Rows hold the request URI, proxy URL, patterns and expected URI, with null meaning no
	 * rewrite. With no query, _pref opens the query, as in
	 * ?_pref=https%3A%2F%2Fgames.api.provider.example%3A7000, which keeps the original port. After
	 * foo=bar it follows as &_pref=https%3A%2F%2Ftest.com. A path-less test.com?foo=bar stays
	 * path-less.
	 */
	public static Stream<Arguments> data() {
		return Stream.of(
				Arguments.of(
						"https://games.api.provider.example:7000/papi/1.0/casino/games/getgames",
						"http://203.0.113.10:8881",
						Collections.singletonList( Pattern.compile( ".*provider.*" ) ),
						"http://203.0.113.10:8881/papi/1.0/casino/games/getgames?_pref=https%3A%2F%2Fgames.api.provider.example%3A7000" ),
				Arguments.of(
						"https://test.com/papi/1.0/casino/games/getgames?foo=bar%21",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						"http://proxy.com/papi/1.0/casino/games/getgames?foo=bar%21&_pref=https%3A%2F%2Ftest.com" ),
				Arguments.of(
						"https://test.com?foo=bar",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						"http://proxy.com?foo=bar&_pref=https%3A%2F%2Ftest.com" ),
				Arguments.of(
						"https://test.com/?foo=bar",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						"http://proxy.com/?foo=bar&_pref=https%3A%2F%2Ftest.com" ),
				Arguments.of(
						"https://NO_MATCH.com/papi/1.0/casino/games/getgames?foo=bar",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						null ),
				Arguments.of(
						"https://NO_MATCH.com/papi/1.0/casino/games/getgames?foo=bar",
						"http://proxy.com",
						Lists.newArrayList(),
						null ) );
	}

	@ParameterizedTest
	@MethodSource("data")
	void testProxyConfig(String uri, String proxy, List<Pattern> applyTo, String expected) {
		// Each case starts from a fresh mock config, so earlier rows cannot leave a proxy or
		// pattern set.
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties( cfg.factory() );
		cfg.setLocalProperty( props.HTTP_PROXY.getKey(), proxy );
		// The patterns go in as one comma-joined string of their regex sources. With an empty list
		// the key stays unset and no request is rewritten.
		if ( CollectionUtils.isNotEmpty( applyTo ) ) {
			cfg.setLocalProperty( props.HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), Joiner.on( ',' ).join( applyTo ) );
		}

		// A present URI must equal the expected string; an empty Optional must line up with a null
		// expectation.
		Optional<URI> opt = CloseableHttpClientFactoryBean.proxyRequest( props, uri );
		if ( opt.isPresent() ) {
			Assertions.assertEquals( expected, opt.get().toString() );
		}
		else {
			Assertions.assertNull( expected );
		}
	}
}
