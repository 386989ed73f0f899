package com.meltatia.resteasy;

import jakarta.ws.rs.client.ClientRequestContext;

import org.jboss.resteasy.client.jaxrs.internal.ClientInvocation;
import org.jboss.resteasy.client.jaxrs.internal.ClientRequestContextImpl;
import org.jboss.resteasy.client.jaxrs.internal.proxy.ClientInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for the request and response printers and the rate limiter. All of them log through
 * one logger named "<package>.ClientLoggingFilter".
 */
public interface HttpClientBodyPrinter {
    Logger LOGGING_FILTER_LOGGER = LoggerFactory.getLogger(HttpClientBodyPrinter.class.getPackage().getName() + ".ClientLoggingFilter");

    /**
     * Works only with RESTEasy's ClientRequestContextImpl; any other context type throws
     * ClassCastException. A call made without a proxy interface has no invoker and gives null.
     */
    default ClientInvoker clientInvoker(ClientRequestContext requestContext) {
        ClientRequestContextImpl ctx = (ClientRequestContextImpl) requestContext;
        ClientInvocation invocation = ctx.getInvocation();
        return invocation.getClientInvoker();
    }
}
