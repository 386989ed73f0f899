/*
 * Checks the config layers through ApplicationProperties: the mock port comes from the default
 * layer, a local text value beats a default Duration for the same key, and properties made before
 * a change still see it.
 */
package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ApplicationPropertiesTest {
	@Test
	void localValueWinsAndListsSkipBlankItems() {
		ApplicationConfig cfg = ApplicationConfig.mock(4321);
		ApplicationProperties props = new ApplicationProperties(cfg.factory());
		assertEquals(4321, props.CLOUD_APP_PORT.get());

		cfg.setDefaultProperty(props.TCP_SOCKET_TIMEOUT.getKey(), Duration.ofSeconds(5));
		cfg.setLocalProperty(props.TCP_SOCKET_TIMEOUT.getKey(), "PT7S");
		assertEquals(Duration.ofSeconds(7), props.TCP_SOCKET_TIMEOUT.get());

		assertEquals(List.of(), props.HTTP_REQUEST_TO_PROXY_PATTERNS.get());
		cfg.setLocalProperty(props.HTTP_REQUEST_TO_PROXY_PATTERNS.getKey(), " .*a.* ,, .*b.*");
		// The text splits into " .*a.* ", "" and " .*b.*"; trimming and dropping the empty item
		// leave two patterns.
		assertEquals(List.of(".*a.*", ".*b.*"), props.HTTP_REQUEST_TO_PROXY_PATTERNS.get().stream().map(Pattern::pattern).collect(Collectors.toList()));
	}
}
