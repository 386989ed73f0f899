/*
 * Stand-in for RequestParameterObfuscator of the obfuscation-http library, which Maven Central does
 * not serve here: only the members this project calls, written from its callers.
 */
package com.github.robtimus.obfuscation.http;

import com.github.robtimus.obfuscation.Obfuscator;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter names match exactly.
 */
public final class RequestParameterObfuscator extends NamedValueObfuscator {
	private RequestParameterObfuscator(Map<String, Obfuscator> obfuscators) {
		super(Map.copyOf(obfuscators));
	}

	public static Builder builder() {
		return new Builder();
	}

	public String obfuscateParameter(String name, String value) {
		return obfuscate(name, value);
	}

	public static final class Builder {
		private final Map<String, Obfuscator> obfuscators = new HashMap<>();

		public Builder withParameter(String parameter, Obfuscator obfuscator) {
			obfuscators.put(parameter, obfuscator);
			return this;
		}

		public RequestParameterObfuscator build() {
			return new RequestParameterObfuscator(obfuscators);
		}
	}
}
