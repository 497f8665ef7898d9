package com.zenreVex.djsholawatremix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the radio station and the podcast host, which can't be had: a small HTTP server on
 * 127.0.0.1:8711, the address in the screens' track arrays. It serves
 * <ul>
 * <li>GET /stream: a live stream (silent MP3 frames sent at 128 kbit/s while the listener stays,
 * at most STREAM_MAX_MS), counting current, peak and unique listeners;</li>
 * <li>GET /7.html: the Shoutcast-style status page
 * {@code <html><body>currentListeners,online(1),peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>};</li>
 * <li>GET /feed/NN.xml: a podcast RSS feed for screen NN with two episodes, /audio/NN_ep1.mp3 and
 * /audio/NN_ep2.mp3;</li>
 * <li>GET /audio/NAME: a short silent MP3 (any simple NAME ending in .mp3).</li>
 * </ul>
 * Run it beside the app with main(), or from tests with start()/stop().
 */
public final class StationStub {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8711;
	public static final int MAX_LISTENERS = 100;
	public static final int BITRATE = 128;
	public static final String SONG_TITLE = "DJ Sholawat Remix - Live";
	/** A listener of /stream is sent at most this long before the stream closes. */
	public static final long STREAM_MAX_MS = 10 * 60 * 1000L;

	/**
	 * One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, joint stereo, no padding: header
	 * FF FB 90 44 and 413 zero bytes (no side info, so it decodes as silence).
	 */
	private static final byte[] SILENT_FRAME = new byte[417];
	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0x44;
	}
	/** Frames per 100 ms at 128 kbit/s (16000 bytes/s). */
	private static final int FRAMES_PER_TICK = 4;
	/** Frames in a served /audio file (about 2 s). */
	private static final int FILE_FRAMES = 77;

	private static final Pattern FEED = Pattern.compile("/feed/([0-9]{2})\\.xml");
	private static final Pattern AUDIO = Pattern.compile("/audio/([A-Za-z0-9_.-]+\\.mp3)");

	private static HttpServer server;
	private static ExecutorService executor;
	private static volatile boolean running;

	private static int currentListeners;
	private static int peakListeners;
	private static final Set<String> uniqueAddresses = new HashSet<>();

	private StationStub() {
	}

	/** Starts the stand-in on 127.0.0.1:8711 (no-op when it already runs). */
	public static synchronized void start() throws IOException {
		start(PORT);
	}

	/**
	 * Starts the stand-in on 127.0.0.1:port (0: any free port) and returns the port it listens on.
	 * When it already runs, returns its port.
	 */
	public static synchronized int start(int port) throws IOException {
		if (server != null) return server.getAddress().getPort();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 16);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StationStub");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(pool);
		s.createContext("/", StationStub::handle);
		synchronized (uniqueAddresses) {
			currentListeners = 0;
			peakListeners = 0;
			uniqueAddresses.clear();
		}
		running = true;
		s.start();
		server = s;
		executor = pool;
		return s.getAddress().getPort();
	}

	/** Stops the stand-in; open streams end. */
	public static synchronized void stop() {
		running = false;
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/** The base address of the running stand-in, like http://127.0.0.1:8711 */
	public static synchronized String baseUrl() {
		int port = server != null ? server.getAddress().getPort() : PORT;
		return "http://" + HOST + ":" + port;
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("StationStub (stand-in for the radio station and podcast host) on http://" + HOST + ":" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(StationStub::stop));
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			boolean head = "HEAD".equals(method);
			if (!head && !"GET".equals(method)) {
				send(exchange, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8), false);
				return;
			}
			String path = exchange.getRequestURI().getPath();
			Matcher m;
			if ("/stream".equals(path) || "/stream/".equals(path)) {
				stream(exchange, head);
			} else if ("/7.html".equals(path)) {
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8), head);
			} else if ((m = FEED.matcher(path)).matches()) {
				send(exchange, 200, "application/rss+xml; charset=utf-8", feed(m.group(1), hostOf(exchange)).getBytes(StandardCharsets.UTF_8), head);
			} else if ((m = AUDIO.matcher(path)).matches()) {
				send(exchange, 200, "audio/mpeg", silentMp3(FILE_FRAMES), head);
			} else {
				send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8), head);
			}
		} finally {
			exchange.close();
		}
	}

	/** The Shoutcast v1 status line with the listener counts. */
	static String statusPage() {
		int current, peak, unique;
		synchronized (uniqueAddresses) {
			current = currentListeners;
			peak = peakListeners;
			unique = uniqueAddresses.size();
		}
		return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + BITRATE + ","
				+ SONG_TITLE + "</body></html>";
	}

	private static String feed(String screen, String base) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<rss version=\"2.0\"><channel>\n");
		xml.append("<title>Sholawat Podcast ").append(screen).append("</title>\n");
		xml.append("<link>").append(base).append("/feed/").append(screen).append(".xml</link>\n");
		xml.append("<description>Stand-in podcast feed of screen ").append(screen).append("</description>\n");
		for (int ep = 1; ep <= 2; ep++) {
			String url = base + "/audio/" + screen + "_ep" + ep + ".mp3";
			xml.append("<item>\n");
			xml.append("<title>Episode ").append(ep).append("</title>\n");
			xml.append("<description>Episode ").append(ep).append(" of podcast ").append(screen).append("</description>\n");
			xml.append("<enclosure url=\"").append(url).append("\" length=\"").append(FILE_FRAMES * SILENT_FRAME.length)
					.append("\" type=\"audio/mpeg\"/>\n");
			xml.append("<guid>").append(url).append("</guid>\n");
			xml.append("</item>\n");
		}
		xml.append("</channel></rss>\n");
		return xml.toString();
	}

	/** http://127.0.0.1:port of the server that got the request. */
	private static String hostOf(HttpExchange exchange) {
		return "http://" + HOST + ":" + exchange.getLocalAddress().getPort();
	}

	private static byte[] silentMp3(int frames) {
		byte[] body = new byte[frames * SILENT_FRAME.length];
		for (int i = 0; i < frames; i++) {
			System.arraycopy(SILENT_FRAME, 0, body, i * SILENT_FRAME.length, SILENT_FRAME.length);
		}
		return body;
	}

	private static void stream(HttpExchange exchange, boolean head) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		if (head) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (uniqueAddresses) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueAddresses.add(address);
		}
		try {
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			byte[] tick = silentMp3(FRAMES_PER_TICK);
			long end = System.currentTimeMillis() + STREAM_MAX_MS;
			while (running && System.currentTimeMillis() < end) {
				out.write(tick);
				out.flush();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			out.close();
		} catch (IOException listenerLeft) {
			// The listener closed the connection.
		} finally {
			synchronized (uniqueAddresses) {
				currentListeners--;
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean head) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
