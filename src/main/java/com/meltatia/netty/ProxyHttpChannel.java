/*
 * Runs a Netty server whose pipeline decodes HTTP, aggregates each request into one
 * FullHttpRequest and passes it to ForwardHandler. The handler builds the target URL from the
 * first _pref value, the raw path and the remaining query, copies the headers not in NOT_FORWARDED
 * and sends the request with the JDK HttpClient without blocking. The completion callback builds
 * the response, and reply stamps its headers, stops the timer and writes it. Spring calls
 * afterPropertiesSet to bind the port and register a health check, and destroy to undo both and
 * stop the event loops.
 */
package com.meltatia.netty;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.Version;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * The forward proxy that HTTP_PROXY points at: an HTTP server on the given port that sends each
 * request on to the origin named in its "_pref" query parameter, without that parameter, and
 * answers with the origin's status, headers and body. It listens once the bean is made and closes
 * with the context.
 */
public class ProxyHttpChannel implements InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(ProxyHttpChannel.class);
	private static final String ORIGIN_PARAM = "_pref";
	private static final String NETTY_VERSION = Version.identify().get("netty-codec-http").artifactVersion();
	/**
	 * Connection headers of one hop, and those the JDK client sets itself.
	 */
	private static final Set<String> NOT_FORWARDED = Set.of(
			"connection", "keep-alive", "proxy-connection", "transfer-encoding", "te", "trailer", "upgrade", "host", "content-length", "expect");

	private final ApplicationProperties props;
	private final CompositeMeterRegistry meterRegistry;
	private final HealthCheckRegistry healthCheckRegistry;
	private final int port;
	/**
	 * One client serves all connections; its connect timeout is read once here, so later changes
	 * of TCP_CONNECTION_TIMEOUT do not reach it.
	 */
	private final HttpClient client;
	private EventLoopGroup bossGroup, workerGroup;
	private Channel channel;

	public ProxyHttpChannel(ApplicationProperties props, CompositeMeterRegistry meterRegistry, HealthCheckRegistry healthCheckRegistry, int port) {
		this.props = Objects.requireNonNull(props);
		this.meterRegistry = Objects.requireNonNull(meterRegistry);
		this.healthCheckRegistry = Objects.requireNonNull(healthCheckRegistry);
		this.port = port;
		// HTTP/1.1 is fixed, so the client does not try an HTTP/2 upgrade with the origin.
		this.client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(props.TCP_CONNECTION_TIMEOUT.get()).build();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		channel = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// Order matters: the codec turns bytes into HTTP parts, and the aggregator joins
				// them into the FullHttpRequest that the handler's type accepts.
				ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(Integer.MAX_VALUE), new ForwardHandler());
			}
		}).bind(port).sync().channel();
		healthCheckRegistry.register(healthCheckName(), new HealthCheck() {
			@Override
			protected Result check() {
				return channel.isActive() ? Result.healthy() : Result.unhealthy("proxy channel on port " + port + " is closed");
			}
		});
		log.info("proxy channel listens on port {}", port);
	}

	@Override
	public void destroy() throws Exception {
		// Teardown order: the health check is removed, the server channel is closed, then both
		// event loops stop with no quiet period and no timeout.
		healthCheckRegistry.unregister(healthCheckName());
		channel.close().sync();
		bossGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS).sync();
		workerGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS).sync();
	}

	private String healthCheckName() {
		return "proxy-channel-" + port;
	}

	private class ForwardHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
			Timer.Sample sample = Timer.start(meterRegistry);
			// SimpleChannelInboundHandler releases the request when this method returns, before
			// the async callback runs, so keep-alive, target and body bytes are all taken out of
			// it first.
			boolean keepAlive = HttpUtil.isKeepAlive(request);
			URI uri = new URI(request.uri());
			List<String> origin = new QueryStringDecoder(request.uri()).parameters().get(ORIGIN_PARAM);
			if (origin == null || origin.isEmpty()) {
				reply(ctx, keepAlive, sample, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
				return;
			}
			// the query stays as it was sent, less the origin parameter
			String query = uri.getRawQuery() == null ? "" : Arrays.stream(uri.getRawQuery().split("&"))
					.filter(p -> !p.startsWith(ORIGIN_PARAM + "="))
					.collect(Collectors.joining("&"));
			String target = origin.get(0) + uri.getRawPath() + (query.isEmpty() ? "" : "?" + query);

			HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create(target))
					.method(request.method().name(), HttpRequest.BodyPublishers.ofByteArray(ByteBufUtil.getBytes(request.content())));
			// Names are lower-cased because NOT_FORWARDED holds lower-case names; Host is dropped
			// so that the client sets the origin's host.
			for (Map.Entry<String, String> header : request.headers()) {
				if (!NOT_FORWARDED.contains(header.getKey().toLowerCase())) {
					forward.header(header.getKey(), header.getValue());
				}
			}
			client.sendAsync(forward.build(), HttpResponse.BodyHandlers.ofByteArray()).whenComplete((answer, err) -> {
				FullHttpResponse response;
				// Any send failure, such as a refused connection or a connect timeout, becomes an
				// empty 502 after the target is logged.
				if (err != null) {
					log.error("Failed to forward request to {}", target, err);
					response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_GATEWAY);
				} else {
					response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(answer.statusCode()), Unpooled.wrappedBuffer(answer.body()));
					answer.headers().map().forEach((name, values) -> {
						if (!NOT_FORWARDED.contains(name.toLowerCase())) {
							// add takes the whole list, so every value of a repeated header is
							// kept.
							response.headers().add(name, values);
						}
					});
				}
				reply(ctx, keepAlive, sample, response);
			});
		}

		private void reply(ChannelHandlerContext ctx, boolean keepAlive, Timer.Sample sample, FullHttpResponse response) {
			// Read on each reply, so switching the flag takes effect with the next request.
			if (props.NETTY_VERSION_SEND_HTTP_HEADER.get()) {
				response.headers().set(props.NETTY_VERSION_HTTP_HEADER_NAME.get(), NETTY_VERSION);
			}
			// Content-Length is set from the body because the origin's value was filtered out; the
			// empty 400 and 502 responses get 0.
			HttpUtil.setContentLength(response, response.content().readableBytes());
			HttpUtil.setKeepAlive(response, keepAlive);
			// One timer per status code.
			sample.stop(meterRegistry.timer("netty.proxy.request", "status", Integer.toString(response.status().code())));
			if (keepAlive) {
				ctx.writeAndFlush(response);
			} else {
				ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
			}
		}
	}
}
