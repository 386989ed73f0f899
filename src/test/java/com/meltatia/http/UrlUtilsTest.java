/*
 * Checks the query handling in UrlUtils. addParams rebuilds the whole query in form encoding and
 * appends new pairs, and decodeQuery splits a query string into a multimap.
 */
package com.meltatia.http;

import com.google.common.collect.Multimap;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class UrlUtilsTest {
	@Test
	void testNoQuery() throws MalformedURLException, URISyntaxException {
		String urlVal = "https://www.site.example/games";
		// With no query and no params, the URL comes back as is, with no trailing question mark.
		Assertions.assertEquals( "https://www.site.example/games", UrlUtils.addParams( urlVal, Map.of() ).toString() );
		Assertions.assertEquals(
				"https://www.site.example/games?test=value",
				UrlUtils.addParams( urlVal, Map.of( "test", "value" ) ).toString() );
	}

	@Test
	void testCorrectlyEncodesPartiallyEncodedParam() throws MalformedURLException, URISyntaxException {
		// The raw | characters and %20 escapes come back form-encoded as %7C and +. utm_campaign
		// now comes before utm_source, and the new test pair is placed last. The existing query is
		// rewritten this way even when the map is empty.
		String urlVal = "https://www.site.example/games/?utm_source=googleads&utm_campaign=Brand%20|%20Web%20Search%20|%20Web%20Traffic";
		Assertions.assertEquals(
				"https://www.site.example/games/?utm_campaign=Brand+%7C+Web+Search+%7C+Web+Traffic&utm_source=googleads&test=value",
				UrlUtils.addParams( urlVal, Map.of( "test", "value" ) ).toString() );
		Assertions.assertEquals(
				"https://www.site.example/games/?utm_campaign=Brand+%7C+Web+Search+%7C+Web+Traffic&utm_source=googleads",
				UrlUtils.addParams( urlVal, Map.of() ).toString() );
	}

	@Test
	void testDecode() {
		String query = "fi_acc_type=PC&acc_label=************0000&fi_name=CHASE";
		Multimap<String, String> res = UrlUtils.decodeQuery( query );
		Assertions.assertEquals( res.get( "fi_acc_type" ).iterator().next(), "PC" );
		Assertions.assertEquals( res.get( "acc_label" ).iterator().next(), "************0000" );
		Assertions.assertEquals( res.get( "fi_name" ).iterator().next(), "CHASE" );

		// A null query gives an empty multimap rather than an exception.
		res = UrlUtils.decodeQuery( null );
		Assertions.assertTrue( res.isEmpty() );
	}

}
