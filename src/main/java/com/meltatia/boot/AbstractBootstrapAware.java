package com.meltatia.boot;

/**
 * Base of the classes that take part in the bootstrap of the library's context.
 */
public abstract class AbstractBootstrapAware {
}
