/*
 * Stand-in for the store app's in-app billing service interface (version 3), the binder interface
 * that de.evveza.billing.v3.IabHelper binds with the action
 * com.android.vending.billing.InAppBillingService.BIND. Only local binding is served: asInterface
 * hands back the service object itself, no parcels cross a process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * skusBundle holds the product ids under "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and
	 * one JSON text per known product under "DETAILS_LIST".
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * The answer holds "RESPONSE_CODE" and, when 0, the store's purchase screen as the PendingIntent
	 * "BUY_INTENT".
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * The owned, not yet consumed purchases: "INAPP_PURCHASE_DATA_LIST" and
	 * "INAPP_DATA_SIGNATURE_LIST", with "RESPONSE_CODE".
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
