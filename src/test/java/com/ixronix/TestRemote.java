package com.ixronix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the remote in tests on a free loopback port: keeps each request body (form bodies
 * decoded) and answers uploads, cm=get_id_list and the rest with the replies set here.
 */
public class TestRemote implements AutoCloseable {
	public final List<String> bodies = new CopyOnWriteArrayList<>();
	public volatile String idReply = "{\"err\":1}";
	public volatile String menuReply = "{\"err\":1}";
	public volatile String uploadReply = "{\"err\":0}";
	public volatile int status = 200;
	private final HttpServer server;

	public TestRemote() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean upload = exchange.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data");
			if (!upload)
				body = URLDecoder.decode(body, StandardCharsets.UTF_8);
			bodies.add(body);
			byte[] reply = (upload ? uploadReply : body.contains("cm=get_id_list") ? idReply : menuReply).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** The content of the multipart part with this name in the last upload containing it. */
	public String part(String name) {
		for (int it = bodies.size() - 1; it >= 0; it--) {
			String body = bodies.get(it);
			int start = body.indexOf("name=\"" + name + "\"");
			if (start >= 0) {
				start = body.indexOf("\r\n\r\n", start) + 4;
				return body.substring(start, body.indexOf("\r\n--", start));
			}
		}
		return null;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
