package com.meltatia.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.UUID;

public final class PlatformUtil {
	public static UUID randomUUID() {
		return UUID.randomUUID();
	}

	/**
	 * Asks the system for a free port; the port is released again before it is returned.
	 */
	public static int findAvailableTcpPort() {
		// Port 0 lets the system choose. The socket closes on leaving the try, so the port is free
		// again for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException err) {
			throw new UncheckedIOException(err);
		}
	}

	private PlatformUtil() {
		super();
	}
}
