/*
 * Runs a table of cases through CloseableHttpClientFactoryBean.proxyMockRequest, which redirects a
 * request to the configured mock proxy when one of the configured patterns matches. On a match the
 * scheme, host and port are replaced by the proxy's, while path and query are kept as given.
 * Otherwise the result is empty.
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

class MockHttpProxyConfigurationTest {
	public static Stream<Arguments> data() {
		return Stream.of(
				Arguments.of(
						"https://games.api.provider.example:7000/papi/1.0/casino/games/getgames",
						"http://203.0.113.10:8881",
						Collections.singletonList( Pattern.compile( ".*provider.*" ) ),
						"http://203.0.113.10:8881/papi/1.0/casino/games/getgames" ),
				Arguments.of(
						"https://test.com/papi/1.0/casino/games/getgames?foo=bar%21",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						"http://proxy.com/papi/1.0/casino/games/getgames?foo=bar%21" ),
				Arguments.of(
						"https://test.com?foo=bar",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						"http://proxy.com?foo=bar" ),
				Arguments.of(
						"https://test.com/?foo=bar",
						"http://proxy.com",
						Collections.singletonList( Pattern.compile( ".*test.*" ) ),
						"http://proxy.com/?foo=bar" ),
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
		// A fresh mock config for each case keeps properties from leaking between rows.
		ApplicationConfig cfg = ApplicationConfig.mock();
		ApplicationProperties props = new ApplicationProperties( cfg.factory() );
		cfg.setLocalProperty( props.MOCK_HTTP_PROXY.getKey(), proxy );
		if ( CollectionUtils.isNotEmpty( applyTo ) ) {
			// Pattern.toString() yields the source regex, so the list becomes one comma-separated
			// value. An empty list leaves the key unset, which the last row expects to mean no
			// redirect.
			cfg.setLocalProperty( props.MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), Joiner.on( ',' ).join( applyTo ) );
		}

		// A present result is compared by its string form; an empty Optional is accepted only
		// where the row expects null.
		Optional<URI> opt = CloseableHttpClientFactoryBean.proxyMockRequest( props, uri );
		if ( opt.isPresent() ) {
			Assertions.assertEquals( expected, opt.get().toString() );
		}
		else {
			Assertions.assertNull( expected );
		}
	}
}
