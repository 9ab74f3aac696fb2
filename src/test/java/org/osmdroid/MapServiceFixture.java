/*
 * Serves a map configuration, radar frame times and single-colour PNG tiles over HTTP on the
 * loopback interface, so tests run the map code against a real server. Requests are routed by path
 * and query in handle, which counts background tile requests and can deliver only half a body
 * while cutShort is set. The configuration embeds url(), so its tile, overlay and icon addresses
 * all point back at this same server. png builds images in memory without Android graphics, and
 * await drives the Robolectric main looper while a test waits for background work.
 */
package org.osmdroid;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A map service on this machine for the tests: a configuration with a radar (three frames ten
 * minutes apart) and a satellite group, the frame times, red background tiles, blue radar tiles and green legends.
 */
public class MapServiceFixture {

	/**
	 * Colours are ARGB ints in the form Bitmap.getPixel returns, so tests compare drawn pixels
	 * with them directly.
	 */
	public static final int BACKGROUND = 0xFFFF0000;
	public static final int RADAR = 0xFF0000FF;
	/**
	 * Counts requests under /bg/; tests read it to show that a tile came from disk rather than
	 * from the server.
	 */
	public final AtomicInteger backgroundTiles = new AtomicInteger();
	/** While set, each answer breaks off halfway. */
	public volatile boolean cutShort;
	private final HttpServer server;

	public MapServiceFixture() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 uses the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		// Four pool threads answer requests in parallel, so simultaneous tile fetches need not
		// wait for one another.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		// Delay 0 stops at once and closes the port, so later requests fail and the code under
		// test must fall back on its caches.
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// getQuery returns null when the URI has no query; valueOf turns that into the text
		// "null", so the contains checks below just fail instead of throwing.
		String query = String.valueOf(ex.getRequestURI().getQuery());
		byte[] body = null;
		// Only the two method queries on MapService.php and the three path prefixes get a body;
		// any other request keeps body null and is answered with 404.
		if (path.equals("/MapService.php") && query.contains("method=getParameters"))
			body = config().getBytes("UTF-8");
		else if (path.equals("/MapService.php") && query.contains("method=getDtgsForParameter"))
			body = ("<Dtgs><Time dtg=\"2024-05-01 12:00\" mtime=\"2024-05-01 12:03\" filename=\"a\"/>"
					+ "<Time dtg=\"2024-05-01 12:10\" mtime=\"2024-05-01 12:13\" filename=\"b\"/>"
					+ "<Time dtg=\"2024-05-01 12:20\" mtime=\"2024-05-01 12:23\" filename=\"c\"/></Dtgs>").getBytes("UTF-8");
		else if (path.startsWith("/bg/")) {
			backgroundTiles.incrementAndGet();
			body = png(BACKGROUND);
		} else if (path.startsWith("/ov/"))
			body = png(RADAR);
		else if (path.startsWith("/icons/"))
			body = png(0xFF00FF00);
		// Length 0 asks for chunked transfer; half the bytes go out and the exception leaves the
		// response without its end, so the client sees a broken transfer rather than a short but
		// complete one.
		if (body != null && cutShort) {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(body, 0, body.length / 2);
			ex.getResponseBody().flush();
			throw new IOException("cut short");
		}
		// A length of -1 sends the 404 with no body at all.
		ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		ex.close();
	}

	private String config() {
		// Built on each request from url(), so every base URL in the configuration names this
		// server's current port.
		String u = url();
		return "<MapEngineConfig><Config version=\"1\" backgroundBaseURL=\"" + u + "bg\" overlayBaseURL=\"" + u + "ov/\" iconBaseURL=\"" + u
				+ "icons/\" ext=\".jpg\" minZoom=\"0\" maxZoom=\"6\"/>"
				+ "<MapGroup name=\"Radar\" groupType=\"1\" prefix=\"rad\" id=\"rad\" description=\"Precipitation radar\">"
				+ "<MapParameterDescriptor id=\"rad_world\" name=\"Radar\" baseURL=\"" + u + "ov/rad_world\" pattern=\"/$dtg/level$lvl/$col/tile_$row.png\""
				+ " legend=\"legend_rad.png\" transparent=\"1\" forecast=\"0\">"
				+ "<MapArea name=\"world\" minZoom=\"0\" maxZoom=\"6\"><BoundingRect latitude1=\"85\" longitude1=\"-180\" latitude2=\"-85\" longitude2=\"180\"/></MapArea>"
				+ "</MapParameterDescriptor></MapGroup>"
				+ "<MapGroup name=\"Satellite\" groupType=\"1\" prefix=\"sat\" id=\"sat\"><MapGroup name=\"Sat EU\" groupType=\"2\" prefix=\"sat-eu\">"
				+ "<MapParameterDescriptor id=\"sat_eu\" name=\"Satellite Europe\" baseURL=\"" + u + "ov/sat_eu\">"
				+ "<MapArea name=\"eu\" minZoom=\"0\" maxZoom=\"3\"><BoundingRect latitude1=\"72\" longitude1=\"-25\" latitude2=\"34\" longitude2=\"45\"/></MapArea>"
				+ "</MapParameterDescriptor></MapGroup></MapGroup></MapEngineConfig>";
	}

	/** A 256 x 256 PNG of one colour. */
	static byte[] png(int argb) throws IOException {
		int size = 256;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The zlib stream is closed before raw is read, so its last block is flushed into raw.
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < size; y++) {
				// Each scanline starts with filter type 0, meaning its pixel bytes follow
				// unfiltered.
				z.write(0);
				// Each pixel is written as R, G, B, A taken out of the ARGB int; BACKGROUND
				// 0xFFFF0000 gives FF 00 00 FF.
				for (int x = 0; x < size; x++)
					z.write(new byte[] { (byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24) });
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// The header holds width and height, bit depth 8 and colour type 6 (RGBA), then standard
		// compression, standard filtering and no interlace.
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] { 8, 6, 0, 0, 0 }).array());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	/**
	 * Writes one PNG chunk: big-endian length, type, data, and a CRC computed over type and data
	 * but not over the length.
	 */
	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes("US-ASCII"));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// The sleep sits in the update clause, so the first check happens at once and later ones
		// every 20 ms.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Idling first runs the callbacks that background threads posted to the main looper,
			// which the condition usually depends on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
		}
		fail("timed out waiting for " + what);
	}
}
