/*
 * Builds RESTEasy responses in memory, without a network call. The entity is serialized once with
 * the given ObjectMapper, and the response keeps both the object and its serialized bytes behind a
 * MarshalledEntity. ok gives status 200, and newInstance takes any status code.
 */
package com.meltatia.resteasy;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jboss.resteasy.specimpl.BuiltResponse;
import org.jboss.resteasy.spi.MarshalledEntity;

public class MockClientResponse<T> extends BuiltResponse {
    private final MarshalledEntity<T> wrapper;

    private MockClientResponse(MarshalledEntity<T> wrapper) {
        this.wrapper = Objects.requireNonNull(wrapper);
        setEntity(wrapper.getEntity());
    }

    private MockClientResponse(MarshalledEntity<T> wrapper, int status) {
        this(wrapper);
        setStatus(status);
    }

    /**
     * Every call returns a new stream over the stored bytes, so the body can be read again from
     * the start.
     */
    protected InputStream getInputStream() {
        return new ByteArrayInputStream(wrapper.getMarshalledBytes());
    }

    @SuppressWarnings("unchecked")
    public static <T> MockClientResponse<T> ok(ObjectMapper mapper, T entity) throws IOException {
        return newInstance(mapper, entity, HttpResponseStatus.OK.code());
    }

    @SuppressWarnings("unchecked")
    public static <T> MockClientResponse<T> newInstance(ObjectMapper mapper, T entity, int status) throws IOException {
        // The anonymous MarshalledEntity keeps a reference to out. Closing a ByteArrayOutputStream
        // does not clear its contents, so toByteArray still works after the try block ends.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            mapper.writeValue(out, entity);
            out.flush();

            return new MockClientResponse<>(new MarshalledEntity<T>() {
                @Override
                public byte[] getMarshalledBytes() {
                    // Each call returns a new copy of the serialized bytes.
                    return out.toByteArray();
                }

                @Override
                public T getEntity() {
                    return entity;
                }

            }, status);
        }
    }
}
