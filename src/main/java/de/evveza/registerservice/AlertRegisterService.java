package de.evveza.registerservice;

import android.content.ContentValues;

import com.mg.framework.talnelio.tools.HttpRequestTool;

import de.evveza.AlertsProUrlBuilder;
import de.evveza.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the push token with the warning areas of the favourites at the push server; each
 * registration replaces the token's earlier areas, and an empty list stops its pushes. A form
 * POST to AlertsProUrlBuilder.getAlertProServer() + "AlertsProRegisterService.php" with appId,
 * language, region, token, tokenType and areas, a JSON array such as
 * [{"areaId":"UWZDE10115","areaType":"UWZ","centerId":2}]. The server answers {"status":"ok"}
 * when it stored the registration.
 */
public class AlertRegisterService {

	public static class RequestBuilder {
		private final ContentValues values = new ContentValues();
		private final JSONArray areas = new JSONArray();

		public RequestBuilder appId(String appId) {
			values.put("appId", appId);
			return this;
		}

		public RequestBuilder language() {
			values.put("language", Locale.getDefault().getLanguage());
			return this;
		}

		public RequestBuilder region() {
			values.put("region", Locale.getDefault().getCountry());
			return this;
		}

		public RequestBuilder token(String token) {
			values.put("token", token);
			return this;
		}

		public RequestBuilder tokenType(String tokenType) {
			values.put("tokenType", tokenType);
			return this;
		}

		public RequestBuilder addArea(String areaId, String areaType, int centerId) {
			try {
				areas.put(new JSONObject().put("areaId", areaId).put("areaType", areaType).put("centerId", centerId));
			} catch (JSONException e) {
				Log.e("AlertRegisterService", e + " in addArea(...)");
			}
			return this;
		}
	}

	/**
	 * Blocking. True only when the server accepted the registration.
	 */
	public static boolean register(RequestBuilder request) {
		ContentValues values = new ContentValues(request.values);
		values.put("areas", request.areas.toString());
		try {
			HttpRequestTool tool = new HttpRequestTool(AlertsProUrlBuilder.getAlertProServer() + "AlertsProRegisterService.php", values,
					HttpRequestTool.RequestMethodType.POST, 15 * 1000, 15 * 1000);
			String response = tool.getResponseString();
			return tool.getResponseCode() == HttpURLConnection.HTTP_OK && "ok".equals(new JSONObject(response).optString("status"));
		} catch (IOException | NoSuchAlgorithmException | KeyManagementException | JSONException e) {
			Log.e("AlertRegisterService", e + " in register(RequestBuilder)");
			return false;
		}
	}
}
