/*
 * Registers push tokens through AlertRegisterService and then reads back, with a plain GET per
 * token, what the server stored. Every request built by request() shares the app id, the language
 * and region of the default locale, and the token type; each test then adds its own areas. A
 * second registration under the same token must replace the stored areas, not add to them. A
 * request without a token must make register return false.
 */
package de.evveza.registerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Against the stand-in server (stubs/server), which shows a token's stored registration at
 * AlertsProRegisterService.php?token=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertRegisterServiceTest {

	/**
	 * Fetches the registration stored for a token and parses it as JSON. The try-with-resources
	 * block closes the stream even when parsing fails.
	 */
	private static JSONObject stored(String token) throws Exception {
		try (InputStream in = new URL("http://feed.weatherservice.example/AlertsPro/AlertsProRegisterService.php?token=" + token).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * language() and region() take no arguments. The stored values are compared with
	 * Locale.getDefault(), so they are filled from the default locale.
	 */
	private static AlertRegisterService.RequestBuilder request(String token) {
		return new AlertRegisterService.RequestBuilder().appId("com.mg.alertspro").language().region().token(token).tokenType("GCMS");
	}

	@Test
	public void registerStoresTheAreasAndALaterRegistrationReplacesThem() throws Exception {
		// nanoTime makes the token unique, so registrations stored by earlier runs cannot change
		// the area counts checked here.
		String token = "test-token-" + System.nanoTime();
		AlertRegisterService.RequestBuilder first = request(token);
		first.addArea("UWZDE10115", "UWZ", 2);
		first.addArea("036061", "FIPS6", 3);

		assertTrue(AlertRegisterService.register(first));
		JSONObject registration = stored(token);
		assertEquals(Locale.getDefault().getLanguage(), registration.getString("language"));
		assertEquals(Locale.getDefault().getCountry(), registration.getString("region"));
		JSONArray areas = registration.getJSONArray("areas");
		assertEquals(2, areas.length());
		// The order of areas is kept: the second addArea call is at index 1, with its type and
		// center id.
		assertEquals("036061", areas.getJSONObject(1).getString("areaId"));
		assertEquals("FIPS6", areas.getJSONObject(1).getString("areaType"));
		assertEquals(3, areas.getJSONObject(1).getInt("centerId"));

		AlertRegisterService.RequestBuilder second = request(token);
		second.addArea("UWZNL0002", "UWZ", 2);
		assertTrue(AlertRegisterService.register(second));
		areas = stored(token).getJSONArray("areas");
		// One area is left after the second registration, so it replaced both earlier areas rather
		// than merging with them.
		assertEquals(1, areas.length());
		assertEquals("UWZNL0002", areas.getJSONObject(0).getString("areaId"));
	}

	@Test
	public void aRegistrationTheServerRefusesGivesFalse() {
		// This builder never calls token(), and register answers false instead of throwing.
		assertFalse(AlertRegisterService.register(new AlertRegisterService.RequestBuilder().appId("com.mg.alertspro").language().region().tokenType("GCMS")));
	}
}
