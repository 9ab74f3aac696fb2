package de.evveza.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (one JSON text of its DETAILS_LIST).
 */
public class SkuDetails {
	private final String sku;
	private final String price;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		price = o.optString("price");
	}

	String getSku() {
		return sku;
	}

	/**
	 * The price formatted by the store, amount and currency, e.g. "9,99 €".
	 */
	public String getPrice() {
		return price;
	}
}
