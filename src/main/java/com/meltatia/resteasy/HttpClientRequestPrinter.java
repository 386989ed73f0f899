/*
 * Declares the sections for logging an outgoing request, plus doOutPut to run them. writeUri
 * returns a map with the same shape as writeQueryParams's second argument, and the interface
 * inherits clientInvoker and the shared logger.
 */
package com.meltatia.resteasy;

import jakarta.ws.rs.client.ClientRequestContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface HttpClientRequestPrinter extends HttpClientBodyPrinter {
    void writeStart(ClientRequestContext req) throws IOException;
    Map<String, List<String>> writeUri(ClientRequestContext req) throws IOException;
    void writeQueryParams(ClientRequestContext req, Map<String, List<String>> params) throws IOException;
    void writeHeaders(ClientRequestContext req) throws IOException;
    void writeCookies(ClientRequestContext req) throws IOException;
    void writeBody(ClientRequestContext req) throws IOException;
    
    void doOutPut(ClientRequestContext req);
}
