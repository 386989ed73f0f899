package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;
import com.netflix.archaius.api.Config;

/**
 * Hands out properties over one config; a property follows every later change of its key.
 */
public class DynamicPropertyFactory extends DefaultPropertyFactory {
	public DynamicPropertyFactory(Config config) {
		super(config);
	}

	/**
	 * This is the config given to the constructor, for reading keys that have no property here.
	 */
	public Config cfg() {
		return getConfig();
	}
}
