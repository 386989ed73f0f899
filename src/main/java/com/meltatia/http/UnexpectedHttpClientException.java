/*
 * Wraps an Apache HttpClient status line, response body and header array into an exception whose
 * header lookups match names case-insensitively. The status line's text and code go to the parent;
 * the array is kept as given and scanned from start to end on every lookup.
 */
package com.meltatia.http;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.StatusLine;

public class UnexpectedHttpClientException extends UnexpectedHttpStatusException {
    private final Header[] headers;

    public UnexpectedHttpClientException(StatusLine status, String entity, Header[] headers) {
        super(status.toString(), entity, status.getStatusCode());
        this.headers = headers;
    }

    @Override
    public List<String> getHeaderValues(String key) {
        ImmutableList.Builder<String> values = ImmutableList.builder();
        // A null header array gives an empty list instead of failing.
        if (Objects.nonNull(headers)) {
            for (Header h : headers) {
                if (StringUtils.equalsIgnoreCase(h.getName(), key)) {
                    values.add(h.getValue());
                }
            }
        }
        return values.build();
    }

    /**
     * Returns the value of the earliest matching header in array order, or empty when none matches
     * or the array is null.
     */
    public Optional<String> getFirstHeaderValue(String key) {
        if (Objects.nonNull(headers)) {
            for (Header h : headers) {
                if (StringUtils.equalsIgnoreCase(h.getName(), key)) {
                    return Optional.of(h.getValue());
                }
            }
        }
        return Optional.empty();
    }

    public Header[] getHeaders() {
        return headers;
    }

}
