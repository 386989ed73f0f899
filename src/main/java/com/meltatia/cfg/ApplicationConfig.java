package com.meltatia.cfg;

import com.meltatia.common.PlatformUtil;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The application's configuration in two settable layers: a local value wins over a default one.
 * Properties already handed out by {@link #factory()} follow every change.
 */
public class ApplicationConfig {
	private final DefaultSettableConfig local = new DefaultSettableConfig();
	private final DefaultSettableConfig defaults = new DefaultSettableConfig();
	private final DynamicPropertyFactory factory;

	private ApplicationConfig() {
		DefaultCompositeConfig composite = new DefaultCompositeConfig();
		try {
			// Local is added first, so for a key set in both layers the local value is read.
			composite.addConfig("local", local);
			composite.addConfig("default", defaults);
		} catch (Exception err) {
			// Checked exceptions come back unchecked. A RuntimeException or Error is rethrown as
			// is.
			ExceptionUtils.wrapAndThrow(err);
		}
		factory = new DynamicPropertyFactory(composite);
	}

	/**
	 * A configuration of its own, not read from anywhere, with the application on a free port.
	 */
	public static ApplicationConfig mock() {
		return mock(PlatformUtil.findAvailableTcpPort());
	}

	public static ApplicationConfig mock(int port) {
		ApplicationConfig cfg = new ApplicationConfig();
		// The key is taken from CLOUD_APP_PORT itself, so the port lands where that property
		// reads. It sits in the default layer, so a local value still wins.
		cfg.setDefaultProperty(new ApplicationProperties(cfg.factory).CLOUD_APP_PORT.getKey(), port);
		return cfg;
	}

	public DynamicPropertyFactory factory() {
		return factory;
	}

	public void setLocalProperty(String key, Object value) {
		local.setProperty(key, value);
	}

	public void setDefaultProperty(String key, Object value) {
		defaults.setProperty(key, value);
	}

	public void clearDefaultProperty(String key) {
		defaults.clearProperty(key);
	}
}
