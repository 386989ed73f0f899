/*
 * Stand-in for HeaderObfuscator of the obfuscation-http library, which Maven Central does not serve
 * here: only the members this project calls, written from its callers.
 */
package com.github.robtimus.obfuscation.http;

import com.github.robtimus.obfuscation.Obfuscator;

import java.util.TreeMap;

/**
 * Header names match without regard to case.
 */
public final class HeaderObfuscator extends NamedValueObfuscator {
	private HeaderObfuscator(TreeMap<String, Obfuscator> obfuscators) {
		super(new TreeMap<>(obfuscators));
	}

	public static Builder builder() {
		return new Builder();
	}

	public String obfuscateHeader(String name, String value) {
		return obfuscate(name, value);
	}

	public static final class Builder {
		private final TreeMap<String, Obfuscator> obfuscators = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		public Builder withHeader(String header, Obfuscator obfuscator) {
			obfuscators.put(header, obfuscator);
			return this;
		}

		public HeaderObfuscator build() {
			return new HeaderObfuscator(obfuscators);
		}
	}
}
