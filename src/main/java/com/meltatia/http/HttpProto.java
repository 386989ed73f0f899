package com.meltatia.http;

public final class HttpProto {
	/**
	 * The name under which a value is kept in a request context, e.g. the masked request URI.
	 */
	public static String toCtxName(String name) {
		// The class-name prefix keeps these keys apart from other context attributes: "uri"
		// becomes "com.meltatia.http.HttpProto.uri".
		return HttpProto.class.getName() + "." + name;
	}

	private HttpProto() {
		super();
	}
}
