/*
 * Helpers for building and reading URL query strings with Apache HttpClient's URI and
 * form-encoding tools and Guava multimaps. addParams parses the URL, rebuilds its query from the
 * pairs decodeQuery returns and appends extra parameters; getParam and getLastParam read one
 * lower-cased value from such a multimap, and toQuery encodes pairs back into UTF-8 query text.
 */
package com.meltatia.http;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class UrlUtils {
    public static URL addParams(final String urlStr, Map<String, String> params) throws URISyntaxException, MalformedURLException {
        URL url = new URL(urlStr);
        String urlWithoutQuery = urlStr.split("\\?")[0];
        Multimap<String, String> queryParams = decodeQuery(url.getQuery());
        URIBuilder uriBuilder = new URIBuilder(urlWithoutQuery);

        // Because decodeQuery returns a HashMultimap, original pairs may come back in another
        // order, a repeated name-value pair appears once, and empty values are gone.
        queryParams.forEach(uriBuilder::addParameter);

        if (params != null) {
            // Parameters are added, not replaced, so ?a=1 with a=2 in params yields a=1&a=2.
            params.forEach(uriBuilder::addParameter);
        }

        return uriBuilder.build().toURL();
    }

    public static Multimap<String, String> decodeQuery(String query) {
        Multimap<String, String> toReturn = HashMultimap.create();

        if (StringUtils.isEmpty(query)) {
            return toReturn;
        }

        List<NameValuePair> qparams = URLEncodedUtils.parse(query, StandardCharsets.UTF_8);
        // Pairs with an empty or absent value are skipped, so "a=&b=2" yields only b=2.
        qparams.stream().filter(t -> StringUtils.isNotEmpty(t.getValue())).forEach(pair -> toReturn.put(pair.getName(), pair.getValue()));

        return toReturn;
    }

    public static Optional<String> getParam(String name, Multimap<String, String> params) {
        if (params.containsKey(name)) {
            Collection<String> values = params.get(name);
            if (CollectionUtils.isNotEmpty(values)) {
                // getOnlyElement throws IllegalArgumentException when the name has two or more
                // values.
                return Optional.of(StringUtils.lowerCase(Iterables.getOnlyElement(values)));
            }
        }
        return Optional.empty();
    }

    public static Optional<String> getLastParam(String name, Multimap<String, String> params) {
        if (params.containsKey(name)) {
            Collection<String> values = params.get(name);
            if (CollectionUtils.isNotEmpty(values)) {
                // With a HashMultimap, "last" follows hash order, not the order in the query.
                return Optional.of(StringUtils.lowerCase(Iterables.getLast(values)));
            }
        }
        return Optional.empty();
    }

    public static String toQuery(Multimap<String, String> multimap) {
        List<BasicNameValuePair> params = multimap.entries().stream().map(e -> new BasicNameValuePair(e.getKey(), e.getValue()))
                .collect(Collectors.toUnmodifiableList());
        return toQuery(params);
    }

    public static String toQuery(List<BasicNameValuePair> params) {
        return URLEncodedUtils.format(params, StandardCharsets.UTF_8);
    }

    private UrlUtils() {
        super();
    }
}
