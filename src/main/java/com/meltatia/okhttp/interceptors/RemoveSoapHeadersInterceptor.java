/*
 * OkHttp interceptor that, for requests carrying a SOAPAction header, removes any
 * Transfer-Encoding and Content-Length headers set on the request before passing it on; every
 * other request goes through unchanged.
 */
package com.meltatia.okhttp.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RemoveSoapHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("SOAPAction") != null) {
            // Only headers change; the request body and all other headers are kept.
            Request.Builder requestBuilder = request.newBuilder();

            if (request.header("Transfer-Encoding") != null) {
                requestBuilder.removeHeader("Transfer-Encoding");
            }

            if (request.header("Content-Length") != null) {
                requestBuilder.removeHeader("Content-Length");
            }

            return chain.proceed(requestBuilder.build());
        }

        return chain.proceed(request);
    }
}
