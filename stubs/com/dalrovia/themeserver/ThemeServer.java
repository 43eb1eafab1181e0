/*
 * Theme server stand-in: the vendor's server can't be had here. This small static file server on
 * 127.0.0.1 answers a GET of /Next/<name> with the bytes of the file <name> in its folder and their
 * Content-Length, and 404 where there is no such file. Point the app at it by setting
 * CommanClass.commanUrl to url().
 */
package com.dalrovia.themeserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeServer {

	static final String PATH = "/Next/";

	final HttpServer server;

	public ThemeServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, exchange -> {
			// getPath() is decoded: Cypher%20Flux.apk asks for the file Cypher Flux.apk
			File file = new File(folder, exchange.getRequestURI().getPath().substring(PATH.length()));
			if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			// a length of 0 would mean chunked to HttpServer, -1 sends Content-Length 0
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}
}
