/*
 * Declares a JAX-RS client contract: a GET to /search that carries the query text as parameter q.
 */
package com.meltatia.http;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

public interface GoogleApi {
	@Path("/search")
	@GET
	Response search(@QueryParam("q") String query);
}
