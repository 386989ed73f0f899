/*
 * Part of the stand-in for the obfuscation-http library, which Maven Central does not serve here:
 * what HeaderObfuscator and RequestParameterObfuscator share.
 */
package com.github.robtimus.obfuscation.http;

import com.github.robtimus.obfuscation.Obfuscator;

import java.util.Map;

/**
 * Obfuscates the values of the named headers or parameters; other values are left as they are.
 */
abstract class NamedValueObfuscator {
	private final Map<String, Obfuscator> obfuscators;

	NamedValueObfuscator(Map<String, Obfuscator> obfuscators) {
		this.obfuscators = obfuscators;
	}

	String obfuscate(String name, String value) {
		Obfuscator obfuscator = obfuscators.get(name);
		return obfuscator == null ? value : obfuscator.obfuscateText(value).toString();
	}
}
