/*
 * Assembles a Spring context by hand: the constructor creates the registries, addUps collects
 * service infos, and run registers the properties, the registries and each service info as
 * singletons before the configuration classes, so their @Bean methods can take them as parameters.
 * The registries belong to the bootstrap and can be read before run, and shutdown closes the
 * context only once run has made it.
 */
package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the library: a Spring context holding the application properties, the meter, rate
 * limiter and health check registries, the added service infos and the given configuration
 * classes.
 */
public class SimpleBootstrap {
	private final ApplicationProperties props;
	private final Class<?>[] configurations;
	private final List<PlainServiceInfo> upss = new ArrayList<>();
	/**
	 * A composite records only through the registries added to it, so the constructor adds a
	 * SimpleMeterRegistry to make meters hold values.
	 */
	private final CompositeMeterRegistry meterRegistry = new CompositeMeterRegistry();
	private final RateLimiterRegistry rateLimiterRegistry = RateLimiterRegistry.ofDefaults();
	private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
	private AnnotationConfigApplicationContext context;

	public SimpleBootstrap(ApplicationProperties props, Class<?>... configurations) {
		this.props = Objects.requireNonNull(props);
		this.configurations = Objects.requireNonNull(configurations);
		meterRegistry.add(new SimpleMeterRegistry());
	}

	/**
	 * The service info becomes a bean named by its id; add it before {@link #run()}.
	 */
	public void addUps(PlainServiceInfo ups) {
		upss.add(Objects.requireNonNull(ups));
	}

	public ConfigurableApplicationContext run() {
		context = new AnnotationConfigApplicationContext();
		ConfigurableListableBeanFactory beans = context.getBeanFactory();
		beans.registerSingleton("applicationProperties", props);
		beans.registerSingleton("meterRegistry", meterRegistry);
		beans.registerSingleton("rateLimiterRegistry", rateLimiterRegistry);
		beans.registerSingleton("healthCheckRegistry", healthCheckRegistry);
		for (PlainServiceInfo ups : upss) {
			// Spring refuses a second singleton under a name already in use, so two service infos
			// with the same id, or an id such as meterRegistry, fail here.
			beans.registerSingleton(ups.getId(), ups);
		}
		// AnnotationConfigApplicationContext.register rejects an empty array, so with no
		// configuration classes only the singletons above are in the context.
		if (configurations.length > 0) {
			context.register(configurations);
		}
		context.refresh();
		return context;
	}

	public void shutdown() {
		if (context != null) {
			context.close();
		}
	}

	public CompositeMeterRegistry meterRegistry() {
		return meterRegistry;
	}

	public RateLimiterRegistry rateLimiterRegistry() {
		return rateLimiterRegistry;
	}
}
