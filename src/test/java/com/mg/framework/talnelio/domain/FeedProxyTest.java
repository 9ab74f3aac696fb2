/*
 * Serves feeds from an in-process HttpServer on a loopback port. FeedProxy is pointed at it
 * through a dynamic URLBuilder proxy whose every method returns the base URL plus that method's
 * name, so each request path shows which builder method made it. The first test checks that every
 * registered observer, and no removed one, gets each asynchronous result. The second uses
 * FeedFetcher directly with a PersistenceCache in the app cache directory to check the file kept
 * after a failed parse, raw file naming and asynchronous completion. stop shuts the server and
 * resets FeedProxy after every test.
 */
package com.mg.framework.talnelio.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mg.framework.talnelio.model.EvvezaApplication;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;
import com.mg.framework.talnelio.model.WeatherImage;
import com.mg.framework.talnelio.parser.CityInfoParser;
import com.mg.framework.talnelio.plattform.PersistenceCache;
import com.mg.framework.talnelio.plattform.URLBuilder;
import com.sun.net.httpserver.HttpServer;

import de.evveza.AppState;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EvvezaApplication.class)
public class FeedProxyTest {
	private HttpServer server;
	private FeedProxy proxy;
	private String base;

	/** Serves a forecast for widgetFeed, a broken feed for /broken and a search feed for the rest; each URL names its builder method. */
	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// /widgetFeed gets a JSON forecast and every other path gets one-city search XML;
			// /broken is then overridden with XML cut off mid-attribute.
			String body = !exchange.getRequestURI().getPath().equals("/widgetFeed")
					? "<cities nextOffset=\"20\"><city id=\"1\" name=\"Berlin\"/></cities>"
					: "{\"lastObs\":{\"datetime\":\"2025-05-01T12:00:00+00:00\",\"symbol\":\"100000\"}}";
			if (exchange.getRequestURI().getPath().equals("/broken"))
				body = "<cities nextOffset=";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, which can differ from its character
			// count.
			exchange.sendResponseHeaders(200, bytes.length);
			// Closing the response body ends the exchange, so the client's read completes.
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		// The port is read only after the server is bound, since port 0 was asked for.
		base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
		FeedProxy.reset();
		// The handler ignores the call's arguments, so a builder method named widgetFeed yields
		// base + "widgetFeed" and gets the JSON answer.
		proxy = FeedProxy.getInstance((URLBuilder) Proxy.newProxyInstance(URLBuilder.class.getClassLoader(),
				new Class<?>[] { URLBuilder.class }, (p, method, args) -> base + method.getName()));
	}

	@After
	public void stop() {
		server.stop(0);
		FeedProxy.reset();
	}

	@Test
	public void everyObserverGetsTheResults() throws Exception {
		// Four counts: two results (search and widget), each delivered to the two observers that
		// stay registered.
		CountDownLatch latch = new CountDownLatch(4);
		// Copy-on-write lists take additions from the fetch threads while the test thread later
		// reads them.
		List<Object> first = new CopyOnWriteArrayList<>();
		List<Object> second = new CopyOnWriteArrayList<>();
		List<Object> removed = new CopyOnWriteArrayList<>();
		Observer gone = (o, data) -> removed.add(data);
		proxy.setObserver((o, data) -> { first.add(data); latch.countDown(); });
		proxy.setObserver((o, data) -> { second.add(data); latch.countDown(); });
		proxy.setObserver(gone);
		proxy.removeObserver(gone);

		proxy.fetchSearch("Berlin");
		Object userData = new Object();
		Location l = new Location(6, 49, 10168, 52.5, 13.4);
		// The widget fetch returns null at once; its Forecast reaches the observers later.
		assertNull(proxy.fetchWidgetFeed(l, userData));
		assertTrue(latch.await(10, TimeUnit.SECONDS));

		assertEquals(2, first.size());
		// The two results can arrive in either order, so each is picked out by its type.
		SearchFeed feed = (SearchFeed) (first.get(0) instanceof SearchFeed ? first.get(0) : first.get(1));
		assertEquals("Berlin", feed.getAt(0, 0).getName());
		assertEquals(20, feed.getNextOffset());
		Forecast fc = (Forecast) (first.get(0) instanceof Forecast ? first.get(0) : first.get(1));
		// The user data and the location come back as the same objects that were passed in, not
		// copies.
		assertSame(userData, fc.getData());
		assertSame(l, fc.getLocation());
		assertEquals(2, second.size());
		assertTrue(removed.isEmpty());
		// The synchronous fetch returns the parsed feed directly; the server's default branch
		// answers it with the Berlin search XML.
		assertEquals("Berlin", ((SearchFeed) proxy.fetchLocationSynchronized(52.5f, 13.4f, null)).getAt(0, 0).getName());
	}

	@Test
	public void fetcherKeepsTheCachedFeedOnAFailedParseAndTakesRawFilesAndNullObservers() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		PersistenceCache cache = new PersistenceCache();
		cache.setCacheDir(dir.getAbsolutePath());
		FeedFetcher fetcher = new FeedFetcher(cache);
		File cached = new File(dir, "info.xml");
		// The response is parsed with CityInfoParser into a List, and the fetched body is written
		// to info.xml in the cache directory.
		assertTrue(fetcher.feedFetcherSynron(base + "locationInfo", new CityInfoParser(), "info.xml") instanceof List);
		byte[] good = Files.readAllBytes(cached.toPath());
		// A failed parse gives null and leaves the earlier info.xml byte for byte as it was.
		assertNull(fetcher.feedFetcherSynron(base + "broken", new CityInfoParser(), "info.xml"));
		assertEquals(new String(good, StandardCharsets.UTF_8), new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

		// a raw file named by a last segment without an extension
		WeatherImage raw = (WeatherImage) fetcher.feedFetcherSynron(base + "legend", null);
		// With a null parser the fetcher returns a WeatherImage for the downloaded file instead of
		// a parsed feed.
		assertEquals(new File(dir, "legend").getAbsolutePath(), raw.getFilename());
		// a name too short for a temporary file fails without throwing
		assertNull(fetcher.feedFetcherSynron(base + "ab.png", null));

		// A null observer is accepted; the wait below only needs the fetch to end.
		fetcher.feedFetcherAsynchron(base + "locationInfo", new CityInfoParser(), null);
		// Polls until the fetcher reports that no operation is running.
		AppState.waitFor(() -> !fetcher.inOperation());
		assertFalse(fetcher.inOperation());
	}
}
