/*
 * Turns a DynamicPropertyFactory into typed settings: the constructor asks the factory once for
 * each key with its type and a fallback value, and keeps the resulting properties in public
 * fields. Because the properties come from the factory, a value read through get() follows later
 * changes of the underlying config, as the test shows. Each list setting is derived from one
 * string property with map: strings splits and trims it, and patterns then compiles every item of
 * that list.
 */
package com.meltatia.cfg;

import com.google.common.base.Splitter;
import com.netflix.archaius.api.Config;
import com.netflix.archaius.api.Property;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The library's settings, each a property with its key and default. Lists are read from a
 * comma-separated string.
 */
public class ApplicationProperties {
	/**
	 * Durations are converted from the config value; the test sets the text PT7S and reads seven
	 * seconds.
	 */
	public final Property<Duration> TCP_CONNECTION_TIMEOUT;
	public final Property<Duration> TCP_SOCKET_TIMEOUT;
	public final Property<Duration> TCP_KEEP_ALIVE_TIMEOUT;
	public final Property<Duration> TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT;
	public final Property<Duration> TCP_CONNECTION_EVICT_IDLE_TIMEOUT;
	public final Property<Duration> API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD;
	public final Property<Duration> API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT;

	public final Property<Boolean> TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY;
	public final Property<Boolean> TCP_KEEP_ALIVE;
	public final Property<Boolean> TCP_REUSE_ADDRESS;
	public final Property<Boolean> TCP_NO_DELAY;
	public final Property<Boolean> HTTP_RETRY_REQUEST_ENABLED;
	public final Property<Boolean> HTTP_RETRY_ALREADY_SENT_REQUEST_ENABLED;
	public final Property<Boolean> NETTY_VERSION_SEND_HTTP_HEADER;

	public final Property<Integer> TCP_SOCKET_BACKLOG;
	public final Property<Integer> HTTP_POOL_MAX_PER_ROUTE;
	public final Property<Integer> HTTP_POOL_MAX_SIZE;
	public final Property<Integer> HTTP_RETRY_REQUEST_COUNT;
	public final Property<Integer> API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT;
	/**
	 * ApplicationConfig.mock writes a port into the default layer under this key, so a mock
	 * configuration reads that port instead of 8080 unless a local value is set.
	 */
	public final Property<Integer> CLOUD_APP_PORT;

	public final Property<String> HTTP_PROXY;
	public final Property<String> MOCK_HTTP_PROXY;
	public final Property<String> NETTY_VERSION_HTTP_HEADER_NAME;

	public final Property<List<Pattern>> HTTP_REQUEST_TO_PROXY_PATTERNS;
	public final Property<List<Pattern>> MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS;
	public final Property<List<Pattern>> HTTP_METRICS_OUTBOUND_PATH_MASK;
	public final Property<List<String>> HTTP_QUERY_PARAMS_TO_MASK;
	public final Property<List<String>> HTTP_HEADERS_TO_MASK;

	/**
	 * Kept so that factory() and cfg() expose the very source these properties read.
	 */
	private final DynamicPropertyFactory factory;

	public ApplicationProperties(DynamicPropertyFactory factory) {
		this.factory = Objects.requireNonNull(factory);

		// orElse gives the value used while the config holds no value for the key.
		TCP_CONNECTION_TIMEOUT = factory.get("tcp.connection.timeout", Duration.class).orElse(Duration.ofSeconds(10));
		TCP_SOCKET_TIMEOUT = factory.get("tcp.socket.timeout", Duration.class).orElse(Duration.ofSeconds(30));
		TCP_KEEP_ALIVE_TIMEOUT = factory.get("tcp.keep-alive.timeout", Duration.class).orElse(Duration.ofSeconds(60));
		TCP_CONNECTION_VALIDATE_AFTER_INACTIVITY_TIMEOUT = factory.get("tcp.connection.validate-after-inactivity.timeout", Duration.class).orElse(Duration.ofSeconds(2));
		TCP_CONNECTION_EVICT_IDLE_TIMEOUT = factory.get("tcp.connection.evict-idle.timeout", Duration.class).orElse(Duration.ofSeconds(60));
		API_RATE_LIMIT_OUTGOING_DEFAULT_PERIOD = factory.get("api.rate-limit.outgoing.default.period", Duration.class).orElse(Duration.ofSeconds(1));
		API_RATE_LIMIT_OUTGOING_DEFAULT_TIMEOUT = factory.get("api.rate-limit.outgoing.default.timeout", Duration.class).orElse(Duration.ofSeconds(5));

		TCP_CONNECTION_CLOSE_IDLE_IMMEDIATELY = factory.get("tcp.connection.close-idle-immediately", Boolean.class).orElse(false);
		TCP_KEEP_ALIVE = factory.get("tcp.keep-alive", Boolean.class).orElse(true);
		TCP_REUSE_ADDRESS = factory.get("tcp.reuse-address", Boolean.class).orElse(true);
		TCP_NO_DELAY = factory.get("tcp.no-delay", Boolean.class).orElse(true);
		HTTP_RETRY_REQUEST_ENABLED = factory.get("http.retry.request.enabled", Boolean.class).orElse(false);
		HTTP_RETRY_ALREADY_SENT_REQUEST_ENABLED = factory.get("http.retry.already-sent-request.enabled", Boolean.class).orElse(false);
		NETTY_VERSION_SEND_HTTP_HEADER = factory.get("netty.version.send-http-header", Boolean.class).orElse(false);

		TCP_SOCKET_BACKLOG = factory.get("tcp.socket.backlog", Integer.class).orElse(128);
		HTTP_POOL_MAX_PER_ROUTE = factory.get("http.pool.max-per-route", Integer.class).orElse(32);
		HTTP_POOL_MAX_SIZE = factory.get("http.pool.max-size", Integer.class).orElse(128);
		HTTP_RETRY_REQUEST_COUNT = factory.get("http.retry.request.count", Integer.class).orElse(3);
		API_RATE_LIMIT_OUTGOING_DEFAULT_COUNT = factory.get("api.rate-limit.outgoing.default.count", Integer.class).orElse(50);
		CLOUD_APP_PORT = factory.get("cloud.app.port", Integer.class).orElse(8080);

		HTTP_PROXY = factory.get("http.proxy", String.class).orElse("");
		MOCK_HTTP_PROXY = factory.get("mock.http.proxy", String.class).orElse("");
		NETTY_VERSION_HTTP_HEADER_NAME = factory.get("netty.version.http-header-name", String.class).orElse("X-Netty-Version");

		// The three pattern lists start from an empty string, so they stay empty until their key
		// is set.
		HTTP_REQUEST_TO_PROXY_PATTERNS = patterns("http.request-to-proxy.patterns");
		MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS = patterns("mock.http.request-to-proxy.patterns");
		HTTP_METRICS_OUTBOUND_PATH_MASK = patterns("http.metrics.outbound.path-mask");
		// The default is one item; setting the key to "password, token" gives the list [password,
		// token].
		HTTP_QUERY_PARAMS_TO_MASK = strings("http.query-params-to-mask", "password");
		HTTP_HEADERS_TO_MASK = strings("http.headers-to-mask", "Authorization");
	}

	public DynamicPropertyFactory factory() {
		return factory;
	}

	public Config cfg() {
		return factory.cfg();
	}

	/**
	 * The string property is mapped through the splitter: " a ,, b " splits on commas into " a ",
	 * "" and " b ", trimming makes them a, empty and b, and omitEmptyStrings drops the middle one,
	 * leaving [a, b].
	 */
	private Property<List<String>> strings(String key, String defaultValue) {
		return factory.get(key, String.class).orElse(defaultValue).map(Splitter.on(',').trimResults().omitEmptyStrings()::splitToList);
	}

	private Property<List<Pattern>> patterns(String key) {
		// Each item goes through Pattern.compile, so an item that is not a valid regular
		// expression makes the mapping throw PatternSyntaxException.
		return strings(key, "").map(list -> list.stream().map(Pattern::compile).collect(Collectors.toList()));
	}
}
