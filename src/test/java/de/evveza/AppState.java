package de.evveza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Favorites;
import com.mg.framework.talnelio.model.Settings;

import de.evveza.ui.fragments.WarningsFragment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, and the activities of
 * earlier tests stay alive: their lists are still laid out and fetch their own rows into the
 * shared warning cache. The tests that start the app begin with reset(), as a new process would.
 */
public final class AppState {

	private AppState() {
	}

	public static void reset() {
		try {
			clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void clear() throws ReflectiveOperationException {
		// rows whose results the looper reset at the end of an earlier test dropped would keep the
		// spinner going
		((List<?>) field(WarningsFragment.class, "currentlyRefreshing").get(null)).clear();
		// the proxy holds the earlier adapters and drops a request its fetcher still runs for them;
		// the report manager holds the earlier fragments and waits out the update interval
		FeedProxy.reset();
		field(SevereWeatherReportManager.class, "sInstance").set(null, null);
	}

	/**
	 * The favourites whose warnings are in the cache; the earlier tests' entries don't count.
	 */
	public static int cachedFavourites() {
		Favorites favs = Settings.getInstance().getFavorites();
		int n = 0;
		for (int i = 0; i < favs.size(); i++) {
			if (AlertsProApplication.cacheGet(favs.get(i)) != null) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Runs the main looper until the condition holds, failing after 20 s.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 0);
	}

	/**
	 * As waitFor(condition), then runs the looper settle more times to let the last posted updates through.
	 */
	public static void waitFor(Callable<Boolean> condition, int settle) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (int i = 0; i < settle; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The start screen's row of the place, or null while it isn't shown.
	 */
	public static View row(Activity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.fraglist);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView location = (TextView) list.getChildAt(i).findViewById(R.id.entryRowLocation);
			if (location != null && name.equals(location.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The area ids the stand-in server holds for this installation's push token, in their order
	 * (none while it isn't registered).
	 */
	public static List<String> registeredAreas(Context context) throws Exception {
		String token = MainActivity.getRegistrationId(context);
		List<String> ret = new ArrayList<>();
		try (InputStream in = new URL("http://feed.weatherservice.example/AlertsPro/AlertsProRegisterService.php?token=" + token).openStream()) {
			JSONArray areas = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("areas");
			for (int i = 0; i < areas.length(); i++) {
				ret.add(areas.getJSONObject(i).getString("areaId"));
			}
		} catch (java.io.IOException e) {
			// not registered yet
		}
		return ret;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
