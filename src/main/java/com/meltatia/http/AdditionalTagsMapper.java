package com.meltatia.http;

import io.micrometer.core.instrument.Tag;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * Builds extra metric tags from the last ADDITIONAL_TAGS header. Pairs are split on ";" and key
 * from value on ",", so "a,1;b,2" gives tags a=1 and b=2; a pair without "," is skipped.
 */
public class AdditionalTagsMapper implements Function<HttpRequest, List<Tag>> { // NOSONAR

	public static final String ADDITIONAL_TAGS_HEADER = "ADDITIONAL_TAGS";
	public static final String TAGS_DELIMITER = ";";
	public static final String TAG_KEY_VALUE_DELIMITER = ",";

	@Override
	public List<Tag> apply(HttpRequest httpRequest) {
		Header additionalTagsHeader = httpRequest.getLastHeader(ADDITIONAL_TAGS_HEADER);
		// A missing header or a null value gives an empty tag list.
		if (additionalTagsHeader == null || additionalTagsHeader.getValue() == null) {
			return List.of();
		}

		return Arrays.stream(additionalTagsHeader.getValue().split(TAGS_DELIMITER)).filter(v -> v.contains(TAG_KEY_VALUE_DELIMITER)).map(v -> {
			String[] tag = v.split(TAG_KEY_VALUE_DELIMITER, -1);
			return Tag.of(tag[0], tag[1]);
		}).collect(Collectors.toList());
	}
}
