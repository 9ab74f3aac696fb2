/*
 * Stand-in for the Adjust SDK's event: its token, revenue and partner parameters.
 */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

	final String mToken;
	final Map<String, String> mPartnerParameters = new LinkedHashMap<>();
	Double mRevenue;
	String mCurrency;

	public AdjustEvent(String eventToken) {
		mToken = eventToken;
	}

	public void addPartnerParameter(String key, String value) {
		mPartnerParameters.put(key, value);
	}

	public void setRevenue(double revenue, String currency) {
		mRevenue = revenue;
		mCurrency = currency;
	}
}
