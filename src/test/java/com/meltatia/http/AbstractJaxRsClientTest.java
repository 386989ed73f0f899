/*
 * Checks that WebTargetConfig keeps the equals and hashCode contract, then that two configs
 * differing only in their first Property compare unequal.
 */
package com.meltatia.http;

import com.netflix.archaius.api.Property;
import com.meltatia.resteasy.AbstractJaxRsClient;
import com.meltatia.ups.PlainServiceInfo;

import nl.jqno.equalsverifier.EqualsVerifier;
import nl.jqno.equalsverifier.Warning;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class AbstractJaxRsClientTest {
	/**
	 * These two fixed-value properties with null keys are the distinct prefab instances that
	 * EqualsVerifier needs for the Property interface.
	 */
	private final Property<Integer> propertyInt10 = new Property<>() {
		@Override
		public Integer get() {
			return 10;
		}

		@Override
		public String getKey() {
			return null;
		}
	};
	private final Property<Integer> propertyInt20 = new Property<>() {
		@Override
		public Integer get() {
			return 20;
		}

		@Override
		public String getKey() {
			return null;
		}
	};

	@Test
	void testWebTargetConfigEquals() {
		// NULL_FIELDS is suppressed so the verifier does not probe null fields.
		// ALL_FIELDS_SHOULD_BE_USED is suppressed because not every field has to take part in
		// equality.
		EqualsVerifier.simple().forClass( AbstractJaxRsClient.WebTargetConfig.class ).withPrefabValues(
				Property.class,
				propertyInt10,
				propertyInt20).suppress( Warning.NULL_FIELDS ).suppress( Warning.ALL_FIELDS_SHOULD_BE_USED ).verify();

		//testing specific case with underlying property comparison semantics
		AbstractJaxRsClient.WebTargetConfig wtc1 = new AbstractJaxRsClient.WebTargetConfig( new PlainServiceInfo(
				"test",
				"https://a.b/c?d=e" ),
				propertyInt10,
				propertyInt20 );

		// Each config gets its own PlainServiceInfo with the same id and URL, so the equality
		// below cannot rest on the identity of the service info.
		AbstractJaxRsClient.WebTargetConfig wtc2 = new AbstractJaxRsClient.WebTargetConfig( new PlainServiceInfo(
				"test",
				"https://a.b/c?d=e" ),
				propertyInt10,
				propertyInt20 );

		AbstractJaxRsClient.WebTargetConfig wtc3 = new AbstractJaxRsClient.WebTargetConfig( new PlainServiceInfo(
				"test",
				"https://a.b/c?d=e" ),
				propertyInt20,
				propertyInt20 );

		// wtc1 and wtc2 share both property instances; wtc3 swaps the first one for the property
		// that returns 20.
		Assertions.assertEquals( wtc1, wtc2 );
		Assertions.assertNotEquals( wtc2, wtc3 );
		Assertions.assertNotEquals( wtc1, wtc3 );

	}

}
