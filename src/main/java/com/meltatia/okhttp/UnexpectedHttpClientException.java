/*
 * Exception for an unexpected OkHttp response, whose message joins protocol, status code and
 * reason text, keeping the response headers for lookups by name.
 */
package com.meltatia.okhttp;

import com.meltatia.http.UnexpectedHttpStatusException;

import java.util.List;
import java.util.Optional;

import okhttp3.Headers;
import okhttp3.Response;

public class UnexpectedHttpClientException extends UnexpectedHttpStatusException {
    private final Headers headers;

    public UnexpectedHttpClientException(Response response, String entity) {
        super(String.format("%s %s %s", response.protocol(), response.code(), response.message()), entity, response.code());
        this.headers = response.headers();
    }

    @Override
    public List<String> getHeaderValues(String key) {
        // OkHttp matches header names case-insensitively and returns an empty list when the name
        // is absent.
        return headers.values(key);
    }

    public Optional<String> getFirstHeaderValue(String key) {
        // headers.get would give the last value for the name, so the first of all values is taken.
        return headers.values(key).stream().findFirst();
    }

    public Headers getHeaders() {
        return headers;
    }

}
