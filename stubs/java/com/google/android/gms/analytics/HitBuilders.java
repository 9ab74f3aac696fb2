/*
 * Stand-in for Google Analytics' HitBuilders: they build the parameter map of one hit.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * This stub sets only category, action and label; the library's EventBuilder also has
	 * setValue.
	 */
	public static class EventBuilder {

		private final Map<String, String> mParams = new HashMap<>();

		public EventBuilder() {
			mParams.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParams.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<>(mParams);
		}
	}

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> params = new HashMap<>();
			params.put("&t", "screenview");
			return params;
		}
	}
}
