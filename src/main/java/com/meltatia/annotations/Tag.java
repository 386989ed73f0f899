package com.meltatia.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One extra metric tag of an {@link ApiEndpoint}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Tag {
	// Neither member has a default, so every Tag names both.
	String key();

	String value();
}
