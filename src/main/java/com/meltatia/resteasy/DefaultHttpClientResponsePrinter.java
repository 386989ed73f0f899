package com.meltatia.resteasy;

import com.github.robtimus.obfuscation.Obfuscator;
import com.github.robtimus.obfuscation.http.HeaderObfuscator;
import com.meltatia.annotations.ApiEndpoint;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.http.HttpProto;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.ext.RuntimeDelegate;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jboss.resteasy.client.jaxrs.internal.proxy.ClientInvoker;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultHttpClientResponsePrinter implements HttpClientResponsePrinter {
    /**
     * Header delegate from the active JAX-RS runtime, resolved once when the class loads, used to
     * render non-http-only cookies in their header text form.
     */
    private static RuntimeDelegate.HeaderDelegate<Cookie> COOKIE_PRINTER = RuntimeDelegate.getInstance().createHeaderDelegate(Cookie.class);
    protected final ApplicationProperties props;
    /**
     * Text from every write method collects here and reaches the log only after doOutPut flushes
     * the buffer and reads this writer.
     */
    protected final StringWriter writer = new StringWriter();
    protected final BufferedWriter buffer = new BufferedWriter(writer);

    public DefaultHttpClientResponsePrinter(ApplicationProperties props) {
        this.props = Objects.requireNonNull(props);
    }

    @Override
    public void writeStart(ClientRequestContext req, ClientResponseContext resp) throws IOException {
        buffer.write("Response:");
        buffer.newLine();
    }

    @Override
    public void writeUri(ClientRequestContext context, ClientResponseContext resp) throws IOException {
        // The URI builder comes from a request property keyed by HttpProto.toCtxName("uri"); if
        // that property is absent the concatenation prints "null", e.g. "GET: null".
        URIBuilder uriBuilder = (URIBuilder) context.getProperty(HttpProto.toCtxName("uri"));
        buffer.write(context.getMethod() + ": " + uriBuilder);
        buffer.newLine();
    }

    @Override
    public void writeStatus(ClientRequestContext req, ClientResponseContext resp) throws IOException {
        buffer.write("Status: " + resp.getStatus());
        buffer.newLine();

        // JAX-RS reports -1 for an unknown length, so the length line appears only for a positive
        // declared length; a zero length also prints nothing.
        if (resp.getLength() > 0) {
            buffer.write("Length: " + resp.getLength());
            buffer.newLine();
        }
    }

    @Override
    public void writeHeaders(ClientRequestContext req, ClientResponseContext resp) throws IOException {
        // headers
        MultivaluedMap<String, String> headers = resp.getHeaders();
        HeaderObfuscator.Builder headerObfuscatorBuilder = HeaderObfuscator.builder();
        List<String> headersToMask = props.HTTP_HEADERS_TO_MASK.get();

        if (CollectionUtils.isNotEmpty(headersToMask)) {
            for (String headerToMask : headersToMask) {
                headerObfuscatorBuilder.withHeader(headerToMask, Obfuscator.all());
            }
        }

        // create the instance from the builder.
        HeaderObfuscator obfuscator = headerObfuscatorBuilder.build();

        if (BooleanUtils.isFalse(headers.isEmpty())) {
            for (Map.Entry<String, List<String>> next : headers.entrySet()) {
                String name = next.getKey();
                // Set-Cookie headers are skipped here because writeCookies prints cookies
                // separately, with its own masking.
                boolean isNotCookie = BooleanUtils.isFalse(StringUtils.equalsIgnoreCase(name, HttpHeaders.SET_COOKIE));

                if (isNotCookie && CollectionUtils.isNotEmpty(next.getValue())) {
                    for (String v : next.getValue()) {
                        // One line per value, so a header with two values prints two lines with
                        // the same name.
                        buffer.write(String.format("Header: %s = %s", name, obfuscator.obfuscateHeader(name, v)));
                        buffer.newLine();
                    }
                }
            }
        }
    }

    @Override
    public void writeCookies(ClientRequestContext req, ClientResponseContext resp) throws IOException {
        Map<String, NewCookie> cookies = resp.getCookies();

        if (BooleanUtils.isFalse(cookies.isEmpty())) {
            for (Map.Entry<String, NewCookie> next : cookies.entrySet()) {
                NewCookie cookie = next.getValue();

                // For http-only cookies the value is masked and the attributes are spelled out one
                // by one.
                if (cookie.isHttpOnly()) {
                    String cookieValue = StringUtils.isNotEmpty(cookie.getValue()) ? cookie.getValue() : "";

                    buffer.write(String.format("Cookie: %s=%s Domain: %s, Path: %s, MaxAge: %s, Expire: %s, HttpOnly: %s, Secure: %s", cookie.getName(),
                            cookie.isHttpOnly() ? Obfuscator.all().obfuscateText(cookieValue) : cookieValue, cookie.getDomain(), cookie.getPath(), cookie.getMaxAge(), cookie.getExpiry(),
                            cookie.isHttpOnly(), cookie.isSecure()));
                } else {
                    // Other cookies are printed unmasked through the runtime header delegate.
                    buffer.write(String.format("Cookie: %s", COOKIE_PRINTER.toString(cookie)));
                }

                // The line break follows both branches, giving one line per cookie.
                buffer.newLine();
            }
        }
    }

    @Override
    public void writeBody(ClientRequestContext req, ClientResponseContext resp) throws IOException {
        if (resp.hasEntity()) {
            // Only proxy-based calls have an invoker; a plain call has no annotation to read.
            ClientInvoker inv = clientInvoker(req);
            // Without an invoker both the interface and method stay null, so no annotation is read
            // and the body is printed.
            Class<?> resource = Objects.nonNull(inv) ? inv.getDeclaring() : null;
            Method method = Objects.nonNull(inv) ? inv.getMethod() : null;
            boolean doNotPrintBody = false;

            if (Objects.nonNull(resource) && Objects.nonNull(resource.getAnnotation(ApiEndpoint.class))) {
                ApiEndpoint api = resource.getAnnotation(ApiEndpoint.class);
                doNotPrintBody = api.doNotPrintResponseBody();
            }

            // The method is checked after the interface, so its flag overrides the interface's.
            // For example, interface true and method false prints the body.
            if (Objects.nonNull(method) && Objects.nonNull(method.getAnnotation(ApiEndpoint.class))) {
                ApiEndpoint api = method.getAnnotation(ApiEndpoint.class);
                doNotPrintBody = api.doNotPrintResponseBody();
            }

            if (doNotPrintBody) {
                // This is the last section, so no line break follows either body line.
                buffer.write("Body: Hidden{*}");
            } else {
                InputStream entityStream = resp.getEntityStream();

                if (Objects.nonNull(entityStream)) {
                    // Reading consumes the entity stream and loads the whole body into memory.
                    // Replacing it with a byte-array stream over the same bytes lets the client
                    // still read the entity after logging.
                    byte[] bytes = IOUtils.toByteArray(entityStream);
                    resp.setEntityStream(new ByteArrayInputStream(bytes));

                    // let me show what is response entity as plain text
                    Charset charset = StandardCharsets.UTF_8;
                    MediaType mediaType = resp.getMediaType();
                    if (Objects.nonNull(mediaType)) {
                        // The charset defaults to UTF-8. A named charset that is unknown or
                        // illegal fails in Charset.forName, is logged at trace level, and UTF-8
                        // stays in use.
                        String charsetName = mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
                        if (Objects.nonNull(charsetName))
                            try {
                                charset = Charset.forName(charsetName);
                            }
                            catch (Exception err) {
                                log.trace(err.getMessage(), err);
                            }
                    }

                    buffer.write("Body: " + new String(bytes, charset));
                }
            }
        }
    }

    @Override
    public void doOutPut(ClientRequestContext req, ClientResponseContext resp) {
        try {
            writeStart(req, resp);
            writeUri(req, resp);
            writeStatus(req, resp);
            writeHeaders(req, resp);
            writeCookies(req, resp);
            writeBody(req, resp);

            // Without this flush, text still held in the BufferedWriter would be missing from
            // writer.toString().
            buffer.flush();
            LOGGING_FILTER_LOGGER.debug(writer.toString());

            buffer.close();
            writer.close();
        }
        catch (IOException err) {
            // An IOException from any section stops the remaining steps, and the partial text is
            // not logged.
            log.error(err.getMessage(), err);
        }
    }
}
