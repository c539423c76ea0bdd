package com.bratador.barat.pilihan.ngono;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an internet radio server, which can't be had here: on 127.0.0.1 and an ephemeral
 * port it serves a live stream at /live and computes its own /7.html from its connections
 * ("current listeners, status, peak, maximum, unique listeners, bitrate, song title"). It also
 * serves any other reply put at a path, such as files to download.
 */
final class StreamServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, Reply> replies = new ConcurrentHashMap<>();
	private final Set<String> listenerAddresses = new HashSet<>();
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peak = new AtomicInteger();
	final AtomicInteger requests = new AtomicInteger();
	volatile int maxListeners = 32;
	volatile int bitrate = 128;
	volatile String songTitle = "Nothing on air";
	volatile boolean online = true;
	private volatile boolean closed;

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	StreamServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves this reply at path, in place of the stream or the statistics. */
	void put(String path, int status, String type, byte[] body) {
		replies.put(path, new Reply(status, type, body));
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		String path = exchange.getRequestURI().getPath();
		Reply reply = replies.get(path);
		if (reply == null && "/7.html".equals(path)) {
			String stats = listeners.get() + "," + (online ? 1 : 0) + "," + peak.get() + "," + maxListeners + ","
					+ uniqueListeners() + "," + bitrate + "," + songTitle;
			reply = new Reply(200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
		if (reply == null && "/live".equals(path)) {
			stream(exchange);
			return;
		}
		if (reply == null) {
			reply = new Reply(404, "text/html", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** Sends audio bytes, a listener the while, until the listener leaves or the server closes. */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (listenerAddresses) {
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] chunk = new byte[bitrate * 1000 / 8 / 10];
			while (!closed) {
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e) {
			// The listener left.
		}
		finally {
			listeners.decrementAndGet();
		}
	}

	private int uniqueListeners() {
		synchronized (listenerAddresses) {
			return listenerAddresses.size();
		}
	}

	@Override
	public void close() {
		closed = true;
		server.stop(0);
	}
}
