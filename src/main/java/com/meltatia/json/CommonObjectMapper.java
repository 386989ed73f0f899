package com.meltatia.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.github.robtimus.obfuscation.jackson.databind.ObfuscationModule;

/**
 * The library's JSON mapper: ISO dates, unknown properties ignored, nulls left out and
 * Obfuscated values written as the value they hold.
 */
public class CommonObjectMapper extends ObjectMapper {
	private static final long serialVersionUID = 1L;

	public CommonObjectMapper() {
		// Setting a date format also turns off WRITE_DATES_AS_TIMESTAMPS, so dates are written as
		// ISO text.
		setDateFormat(new StdDateFormat());
		// A bean with no properties is written as {} rather than failing.
		disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
		disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		setSerializationInclusion(JsonInclude.Include.NON_NULL);
		registerModule(ObfuscationModule.defaultModule());
	}

	protected CommonObjectMapper(CommonObjectMapper src) {
		super(src);
	}

	/**
	 * The request printer copies the mapper to add its logging module.
	 */
	@Override
	public ObjectMapper copy() {
		// This throws if a subclass does not override copy() in turn, so a copy is always of the
		// exact class.
		_checkInvalidCopy(CommonObjectMapper.class);
		return new CommonObjectMapper(this);
	}
}
