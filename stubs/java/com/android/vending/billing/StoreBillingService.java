/*
 * Stand-in for the store app's in-app billing service: it sells the app's two products
 * (com.mg.alertspro.premium12 and com.mg.alertspro.premium3) at fixed prices and starts with no
 * purchases. Its purchase screen ends unpaid, as a user who cancels. Only a test may make
 * purchases go through, by overriding paid() in a subclass among the tests.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends Service {

	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_ITEM_UNAVAILABLE = 4, RESULT_ERROR = 6, RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> PRICES = new LinkedHashMap<String, String>();
	static {
		PRICES.put("com.mg.alertspro.premium12", "9,99 €");
		PRICES.put("com.mg.alertspro.premium3", "3,49 €");
	}

	/** purchase data (JSON) of the owned, not consumed purchases */
	private final ArrayList<String> owned = new ArrayList<String>();
	private int orders;

	/**
	 * Whether the user pays on the purchase screen. The store here takes no money, so never.
	 */
	protected boolean paid() {
		return false;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle ret = new Bundle();
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
			if (skus == null) {
				ret.putInt("RESPONSE_CODE", RESULT_ERROR);
				return ret;
			}
			try {
				for (String sku : skus) {
					if (PRICES.containsKey(sku)) {
						details.add(new JSONObject().put("productId", sku).put("type", type).put("price", PRICES.get(sku)).toString());
					}
				}
			} catch (JSONException e) {
				ret.putInt("RESPONSE_CODE", RESULT_ERROR);
				return ret;
			}
			ret.putInt("RESPONSE_CODE", RESULT_OK);
			ret.putStringArrayList("DETAILS_LIST", details);
			return ret;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle ret = new Bundle();
			if (!PRICES.containsKey(sku)) {
				ret.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return ret;
			}
			// the purchase screen's outcome
			Intent screen = new Intent(StoreBillingService.this, StorePurchaseActivity.class);
			if (paid()) {
				try {
					orders++;
					String data = new JSONObject().put("orderId", "STANDIN." + System.currentTimeMillis() + "." + orders)
							.put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
							.put("purchaseState", 0).put("developerPayload", developerPayload)
							.put("purchaseToken", "token." + orders + "." + sku).toString();
					owned.add(data);
					screen.putExtra(StorePurchaseActivity.RESULT, Activity.RESULT_OK);
					screen.putExtra("RESPONSE_CODE", RESULT_OK);
					screen.putExtra("INAPP_PURCHASE_DATA", data);
					screen.putExtra("INAPP_DATA_SIGNATURE", signature(data));
				} catch (JSONException e) {
					screen.putExtra("RESPONSE_CODE", RESULT_ERROR);
				}
			} else {
				screen.putExtra(StorePurchaseActivity.RESULT, Activity.RESULT_CANCELED);
				screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			}
			ret.putInt("RESPONSE_CODE", RESULT_OK);
			ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, orders, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return ret;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle ret = new Bundle();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String data : owned) {
				signatures.add(signature(data));
			}
			ret.putInt("RESPONSE_CODE", RESULT_OK);
			ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
			ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return ret;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (String data : owned) {
				if (data.contains("\"" + purchaseToken + "\"")) {
					owned.remove(data);
					return RESULT_OK;
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	/**
	 * The store signs with a key of its own; this stand-in has none and sends a digest-like text
	 * that the app's server, not the app, would check.
	 */
	static String signature(String data) {
		return Base64.encodeToString(Integer.toHexString(data.hashCode()).getBytes(), Base64.NO_WRAP);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
