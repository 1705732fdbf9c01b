/*
 * Stand-in for the ad SDK's server (com.ixvivel), which cannot be had.
 * A plain HTTP server on loopback: a GET is answered with the file under its folder at the
 * request's path ("-<type>" appended when the request has a type parameter and such a file
 * exists), from the offset a "Range: bytes=N-" header asks for, or 404 where there is none.
 * Each request line is appended to requests.log in that folder.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServer implements HttpHandler {
	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public AdServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		log(exchange.getRequestMethod() + " " + uri);
		File file = new File(folder, uri.getPath());
		String type = parameter(uri.getRawQuery(), "type");
		if (type != null && new File(folder, uri.getPath() + "-" + type).isFile()) {
			file = new File(folder, uri.getPath() + "-" + type);
		}
		if (!file.exists() || file.isDirectory()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		byte[] data = in.readAllBytes();
		in.close();
		int start = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			start = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		int length = data.length - start;
		exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
		OutputStream body = exchange.getResponseBody();
		body.write(data, start, length);
		body.close();
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private synchronized void log(String line) throws IOException {
		FileWriter writer = new FileWriter(new File(folder, "requests.log"), true);
		writer.write(line + "\n");
		writer.close();
	}
}
