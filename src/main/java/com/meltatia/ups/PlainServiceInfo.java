package com.meltatia.ups;

import org.springframework.cloud.service.UriBasedServiceInfo;

/**
 * A service the application calls, named by its id and reached at its uri.
 */
public class PlainServiceInfo extends UriBasedServiceInfo {
	public PlainServiceInfo(String id, String uri) {
		// SimpleBootstrap registers the info under this id as its bean name.
		super(id, uri);
	}
}
