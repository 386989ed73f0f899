/*
 * Builds and closes the plugin's CloseableHttpClient, instrumented with the bootstrap's metric
 * registry. Constructors collect host/port pairs from the given service infos, and createOnce uses
 * them only in dev mode to set up the SSL context. Pool size, keep-alive, socket and request
 * settings come from ApplicationProperties. createOnce then passes the builder to
 * configureHttpClient so a subclass can adjust it. The static helpers build the same keep-alive,
 * socket and request settings from properties, so other code can reuse them.
 */
package com.meltatia.plugins;

import com.codahale.metrics.httpclient.InstrumentedHttpClients;
import com.google.common.net.HostAndPort;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.di.AbstractBootstrapPlugin;
import com.meltatia.http.CommonsHttpClientConfigurer;
import com.meltatia.ups.PlainServiceInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

public class CommonsHttpClientPlugin extends AbstractBootstrapPlugin<CloseableHttpClient> implements CommonsHttpClientConfigurer {
	/**
	 * A LinkedHashSet keeps the endpoints in insertion order and drops duplicate host/port pairs.
	 */
	private final Set<HostAndPort> serviceInfos = new LinkedHashSet<>();

	public CommonsHttpClientPlugin() throws Exception {
		this(Collections.emptyList());
	}

	public CommonsHttpClientPlugin(final PlainServiceInfo... upss) throws Exception {
		this(Arrays.asList(upss));
	}

	public CommonsHttpClientPlugin(final Collection<PlainServiceInfo> upss) throws Exception {
		super(CloseableHttpClient.class);
		if (upss != null) {
			for (PlainServiceInfo ups : upss) {
				HostAndPort hap = HostAndPort.fromHost(ups.getHost());
				// A port of zero or less leaves the entry with no port; for example, port 443
				// gives host:443.
				if (ups.getPort() > 0)
					hap = hap.withDefaultPort(ups.getPort());
				serviceInfos.add(hap);
			}
		}
	}

	@Override
	protected CloseableHttpClient createOnce() throws Exception {
		final HttpClientBuilder http = InstrumentedHttpClients.custom(bootstrap.metricRegistry());
		if (serviceInfos != null && bootstrap.isDevMode()) {
			final SSL ssl = new SSL();
			ssl.addUntrustedCertificates(serviceInfos);
			SSLContext sslContext = ssl.build();
			http.setSSLContext(sslContext);
			http.setSSLHostnameVerifier(new NoopHostnameVerifier());
		}

		// The same value caps both per-route and total connections, so one host may take the whole
		// pool; for example, 20 allows 20 connections to one host and 20 overall.
		final int poolSize = bootstrap.props().HTTP_POOL_MAX_SIZE.get();
		http.setMaxConnPerRoute(poolSize);
		http.setMaxConnTotal(poolSize);
		http.setKeepAliveStrategy(keepAliveStrategy(bootstrap.props()));
		http.setDefaultSocketConfig(socketConfig(bootstrap.props()).build());
		http.setDefaultRequestConfig(requestConfig(bootstrap.props()).build());
		// This runs after every default above, so an override can replace any of them before
		// build.
		configureHttpClient(http);

		return http.build();
	}

	@Override
	protected void destroyOnce(final CloseableHttpClient client) throws Exception {
		// Closing the client also shuts down its pooled connections.
		client.close();
	}

	@Override
	public void configureHttpClient(HttpClientBuilder builder) throws Exception {
		// used by end user to configure builder
	}

	public static DefaultConnectionKeepAliveStrategy keepAliveStrategy(final ApplicationProperties props) {
		return new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(HttpResponse response, final HttpContext context) {
				// The default strategy returns a non-positive value when the response has no
				// Keep-Alive timeout. In that case the configured timeout is used; for example, 30
				// seconds becomes 30000 ms.
				long keepAliveDuration = super.getKeepAliveDuration(response, context);
				if (keepAliveDuration <= 0)
					keepAliveDuration = TimeUnit.SECONDS.toMillis(props.TCP_KEEP_ALIVE_TIMEOUT.get());
				return keepAliveDuration;
			}
		};
	}

	public static RequestConfig.Builder requestConfig(ApplicationProperties props) {
		// Seconds are converted to milliseconds and cast to int; for example, 60 gives 60000.
		final int socketTimeout = (int) TimeUnit.SECONDS.toMillis(props.TCP_SOCKET_TIMEOUT.get());
		final int connectionTimeout = (int) TimeUnit.SECONDS.toMillis(props.TCP_CONNECTION_TIMEOUT.get());
		final RequestConfig.Builder requestCfg = RequestConfig.custom();
		requestCfg
		.setSocketTimeout(socketTimeout)
		.setConnectTimeout(connectionTimeout);
		return requestCfg;
	}

	public static SocketConfig.Builder socketConfig(ApplicationProperties props) {
		// The socket's SO_TIMEOUT uses the same timeout value as the request socket timeout set in
		// requestConfig.
		final int socketTimeout = (int) TimeUnit.SECONDS.toMillis(props.TCP_SOCKET_TIMEOUT.get());
		SocketConfig.Builder socketCfg = SocketConfig.custom();
		socketCfg
		.setSoKeepAlive(props.TCP_KEEP_ALIVE.get())
		.setSoReuseAddress(props.TCP_REUSE_ADDRESS.get())
		.setTcpNoDelay(props.TCP_NODELAY.get())
		.setBacklogSize(props.TCP_SOCKET_BACKLOG.get())
		.setSoTimeout(socketTimeout);
		return socketCfg;
	}
}
