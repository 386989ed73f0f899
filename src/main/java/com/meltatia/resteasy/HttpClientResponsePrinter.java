/*
 * Declares the sections for logging a received response, each given both the request and the
 * response context, plus doOutPut to drive them. It inherits the invoker lookup and the shared
 * logging-filter logger from HttpClientBodyPrinter.
 */
package com.meltatia.resteasy;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;

import java.io.IOException;

public interface HttpClientResponsePrinter extends HttpClientBodyPrinter {
    void writeStart(ClientRequestContext req, ClientResponseContext resp) throws IOException;
    void writeUri(ClientRequestContext req, ClientResponseContext resp) throws IOException;
    void writeStatus(ClientRequestContext req, ClientResponseContext resp) throws IOException;
    void writeHeaders(ClientRequestContext req, ClientResponseContext resp) throws IOException;
    void writeCookies(ClientRequestContext req, ClientResponseContext resp) throws IOException;
    void writeBody(ClientRequestContext req, ClientResponseContext resp) throws IOException;

    void doOutPut(ClientRequestContext req, ClientResponseContext resp);
}
