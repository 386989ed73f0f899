/*
 * Builds an exception from a JAX-RS response, or from its status, body and header map, and answers
 * header lookups from that string-valued header map.
 */
package com.meltatia.http;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class UnexpectedJaxrsException extends UnexpectedHttpStatusException {
    private final MultivaluedMap<String, String> headers;

    public UnexpectedJaxrsException(Response resp) {
        // The body is read as a String only when the response has one; otherwise the empty string
        // is stored.
        super(
                resp.getStatusInfo().toString(),
                resp.hasEntity() ? resp.readEntity(String.class) : StringUtils.EMPTY,
                resp.getStatus());
        this.headers = resp.getStringHeaders();
    }

    public UnexpectedJaxrsException(Response.StatusType statusInfo, String entity, MultivaluedMap<String, String> headers) {
        super(statusInfo.toString(), entity, statusInfo.getStatusCode());
        this.headers = headers;
    }

    @Override
    public List<String> getHeaderValues(String key) {
        // Matching follows the map's own key handling; an absent key or a null map both give an
        // empty list.
        return Objects.nonNull(headers) ? Objects.requireNonNullElse(headers.get(key), Collections.emptyList()) : Collections.emptyList();
    }

    public Optional<String> getFirstHeaderValue(String key) {
        // A null map or absent key gives empty instead of a null value.
        return Objects.nonNull(headers) ? Optional.ofNullable(headers.getFirst(key)) : Optional.empty();
    }

    public MultivaluedMap<String, String> getHeaders() {
        return headers;
    }

}
