package com.meltatia.ups;

import java.io.IOException;
import java.util.Objects;

import org.springframework.cloud.service.UriBasedServiceInfo;

/**
 * Equality of service infos: two are equal when their id and uri are.
 */
public final class UPSs {
	/**
	 * Only id and uri count. hashCode uses the same two, so both agree in hashed collections.
	 */
	public static boolean isEquals(UriBasedServiceInfo a, UriBasedServiceInfo b) throws IOException {
		return Objects.equals(a.getId(), b.getId()) && Objects.equals(a.getUri(), b.getUri());
	}

	public static int hashCode(UriBasedServiceInfo info) throws IOException {
		return Objects.hash(info.getId(), info.getUri());
	}

	private UPSs() {
		super();
	}
}
