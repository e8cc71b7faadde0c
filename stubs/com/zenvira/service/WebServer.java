package com.zenvira.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the web server that ConnZui posts to: the JDK's HTTP server on 127.0.0.1 at a free
 * port. It answers each POST with a JSON object holding the path, the Content-Type and the body
 * that it received.
 */
public class WebServer {

	private final HttpServer server;

	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		if(!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		byte[] answer;
		try {
			answer = new JSONObject()
					.put("path", exchange.getRequestURI().getPath())
					.put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
					.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
