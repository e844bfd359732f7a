// Stand-in for the Dropbox content server, which can't be reached here: an HTTP server on this
// machine, at the host:port of the dropbox.server setting, that takes the core API's upload
// PUT /1/files_put/<root>/<path>, keeps the body as <folder>/<path> and answers its metadata.
// Any other request gets a JSON error.
package com.dropbox.client2.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DropboxContentServer {

	private final HttpServer server;

	public DropboxContentServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(AndroidAuthSession.serverHost(),
				AndroidAuthSession.serverPort()), 0);
		server.createContext("/", exchange -> reply(exchange, folder));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private static void reply(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String prefix = "/1/files_put/";
		String[] rootAndPath = path.startsWith(prefix) ? path.substring(prefix.length()).split("/", 2)
				: new String[0];
		JSONObject json = new JSONObject();
		int status = 200;
		if (exchange.getRequestMethod().equals("PUT") && rootAndPath.length == 2
				&& !rootAndPath[1].isEmpty()) {
			File file = new File(folder, rootAndPath[1]);
			file.getParentFile().mkdirs();
			long bytes;
			try (InputStream body = exchange.getRequestBody()) {
				bytes = Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			json.put("bytes", bytes);
			json.put("size", bytes + " bytes");
			json.put("path", "/" + rootAndPath[1]);
			json.put("root", rootAndPath[0]);
			json.put("is_dir", false);
			json.put("rev", Long.toHexString(file.lastModified()));
		} else {
			status = 404;
			json.put("error", "No such call: " + exchange.getRequestMethod() + " " + path);
		}
		byte[] answer = json.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
