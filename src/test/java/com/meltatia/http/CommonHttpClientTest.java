package com.meltatia.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.json.CommonObjectMapper;
import com.meltatia.ups.PlainServiceInfo;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.model.JsonBody;
import org.springframework.context.ConfigurableApplicationContext;

class CommonHttpClientTest {
	public static class Item {
		public String name;
	}

	@Test
	void buildsRequestsForTheServiceAndChecksTheStatusOfReplies() throws Exception {
		try (ClientAndServer server = ClientAndServer.startClientAndServer(0)) {
			server.when(request("/items/1").withMethod("GET")).respond(response("{\"name\":\"one\",\"price\":3}"));
			server.when(request("/items").withMethod("POST")).respond(response("{\"name\":\"two\"}").withStatusCode(201));
			server.when(request("/items/3")).respond(response("gone").withStatusCode(410).withHeader("X-Reason", "sold", "out"));
			server.when(request("/items/4")).respond(response().withStatusCode(204));
			String base = "http://localhost:" + server.getPort();

			SimpleBootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(ApplicationConfig.mock().factory()), AbstractClientTest.AppConfig.class);
			bootstrap.addUps(new PlainServiceInfo("shop", "http://user:secret@localhost:" + server.getPort()));
			ConfigurableApplicationContext ctx = bootstrap.run();
			try {
				CommonHttpClient client = new CommonHttpClient(ctx.getBean(CloseableHttpClient.class), new CommonObjectMapper(), ctx.getBean(PlainServiceInfo.class));

				HttpGet get = client.prepareGet("/items/1", new BasicNameValuePair("q", "a b"));
				assertEquals(base + "/items/1?q=a+b", get.getURI().toString());
				assertEquals("application/json", get.getFirstHeader("Accept").getValue());
				client.addBasicAuth(get);
				assertEquals("one", client.send(get, Item.class).name);
				server.verify(request("/items/1").withHeader("Authorization", "Basic dXNlcjpzZWNyZXQ="));

				Item item = new Item();
				item.name = "two";
				HttpPost post = client.preparePost("/items", item);
				assertEquals("two", client.send(post, Item.class).name);
				server.verify(request("/items").withHeader("Content-Type", "application/json.*").withBody(JsonBody.json("{\"name\":\"two\"}")));

				HttpPut put = client.preparePut("/items/3", new StringEntity("{}"));
				assertEquals(base + "/items/3", put.getURI().toString());
				UnexpectedHttpClientException err = assertThrows(UnexpectedHttpClientException.class, () -> client.send(put, Item.class));
				assertEquals(410, err.getStatusCode());
				assertEquals("gone", err.getEntity());
				assertEquals(List.of("sold", "out"), err.getHeaderValues("x-reason"));
				assertEquals(Optional.of("sold"), err.getFirstHeaderValue("X-REASON"));

				Pair<StatusLine, String> reply = client.sendNoStatusCheck(client.prepareGet("/items/3"), String.class);
				assertEquals(410, reply.getLeft().getStatusCode());
				assertEquals("gone", reply.getRight());

				// a reply without a body: no status check gives the status and no value, send throws
				Pair<StatusLine, Item> empty = client.sendNoStatusCheck(client.prepareGet("/items/4"), Item.class);
				assertEquals(204, empty.getLeft().getStatusCode());
				assertNull(empty.getRight());
				assertEquals(204, assertThrows(UnexpectedHttpClientException.class, () -> client.send(client.prepareGet("/items/4"), Item.class)).getStatusCode());
			} finally {
				bootstrap.shutdown();
			}
		}
	}
}
