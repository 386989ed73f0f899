package com.meltatia.resteasy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.meltatia.json.CommonObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class MockClientResponseTest {
	@Test
	void okCarriesTheEntityAndTheJsonTheMapperWrote() throws Exception {
		// A single entry keeps the expected JSON independent of the unspecified iteration order of
		// Map.of.
		Map<String, Object> entity = Map.of("name", "one");
		MockClientResponse<Map<String, Object>> response = MockClientResponse.ok(new CommonObjectMapper(), entity);
		assertEquals(200, response.getStatus());
		// The entity comes back as the same instance, not a copy read from the JSON.
		assertSame(entity, response.readEntity(Map.class));
		assertEquals("{\"name\":\"one\"}", IOUtils.toString(response.getInputStream(), StandardCharsets.UTF_8));
	}
}
