package de.evveza.billing.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON text (orderId, packageName, productId, purchaseTime,
 * purchaseState, developerPayload, purchaseToken) and the store's signature of that text. Both go
 * to the server, which decides on it.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String token;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.originalJson = json;
		this.signature = signature;
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		token = o.optString("purchaseToken", o.optString("token"));
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
