/*
 * Stand-in for ObfuscationModule of the obfuscation-jackson-databind library, which Maven Central
 * does not serve here: only the members this project calls, written from its callers.
 */
package com.github.robtimus.obfuscation.jackson.databind;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.github.robtimus.obfuscation.Obfuscated;

import java.io.IOException;

/**
 * Lets Jackson write an Obfuscated value as the value it holds.
 */
public final class ObfuscationModule extends SimpleModule {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ObfuscationModule() {
		super("ObfuscationModule");
		addSerializer((Class) Obfuscated.class, new JsonSerializer<Obfuscated<?>>() {
			@Override
			public void serialize(Obfuscated<?> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
				provider.defaultSerializeValue(value.value(), gen);
			}
		});
	}

	public static ObfuscationModule defaultModule() {
		return new ObfuscationModule();
	}
}
