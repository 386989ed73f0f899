package com.meltatia.resteasy.obfuscate;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.github.robtimus.obfuscation.Obfuscated;

import java.util.List;
import java.util.stream.Collectors;

public final class ObfuscateUtil {
	/**
	 * For logs: each Obfuscated bean property is written as its obfuscated text, not as the value it
	 * holds.
	 */
	public static final Module LOGGING_OBFUSCATED_MODULE = new SimpleModule("LoggingObfuscatedModule").setSerializerModifier(new BeanSerializerModifier() {
		// BeanSerializerModifier is Serializable, so this anonymous subclass is too.
		private static final long serialVersionUID = 1L;

		@Override
		public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> properties) {
			return properties.stream()
					.map(p -> Obfuscated.class.isAssignableFrom(p.getType().getRawClass()) ? new ObfuscatedBeanPropertyWriter(p) : p)
					.collect(Collectors.toList());
		}
	});

	private ObfuscateUtil() {
		super();
	}
}
