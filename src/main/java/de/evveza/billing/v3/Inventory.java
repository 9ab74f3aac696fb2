package de.evveza.billing.v3;

import java.util.HashMap;
import java.util.Map;

/**
 * The products asked for with their details, and the purchases the user owns and has not consumed.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * @return null when the store does not list the product
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	/**
	 * @return null when the user owns no unconsumed purchase of the product
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		skuDetails.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}
}
