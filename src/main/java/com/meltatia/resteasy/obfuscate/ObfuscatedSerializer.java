package com.meltatia.resteasy.obfuscate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.github.robtimus.obfuscation.Obfuscated;

import java.io.IOException;

/**
 * Writes an Obfuscated value as its obfuscated text; any other value goes to the property's own
 * serializer.
 */
public class ObfuscatedSerializer extends StdSerializer<Object> {
	private static final long serialVersionUID = 1L;
	private final BeanPropertyWriter property;
	private final JsonSerializer<Object> delegate;

	public ObfuscatedSerializer(BeanPropertyWriter property, JsonSerializer<Object> delegate) {
		super(Object.class);
		this.property = property;
		this.delegate = delegate;
	}

	@Override
	public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		if (value instanceof Obfuscated) {
			gen.writeString(value.toString());
		} else if (delegate != null) {
			delegate.serialize(value, gen, provider);
		} else {
			// Example: with no delegate, an Integer value is written by the serializer Jackson
			// finds for Integer.
			provider.findValueSerializer(value.getClass(), property).serialize(value, gen, provider);
		}
	}
}
