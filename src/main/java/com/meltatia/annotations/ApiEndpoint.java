package com.meltatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an outgoing API endpoint, on a client interface or one of its methods: the metric uri
 * and tags, what the request and response logs mask or hide, and the rate limiter barrier key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ApiEndpoint {
	// Every member has a default, so a bare @ApiEndpoint compiles.
	String metricsUri() default "";

	String[] headersToMask() default {};

	String[] queryParamsToMask() default {};

	// Tag declares no target of its own, so it can only appear inside this array.
	Tag[] metricTags() default {};

	boolean doNotPrintResponseBody() default false;

	String rateBarrierKey() default "";
}
