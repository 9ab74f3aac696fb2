/*
 * Holds two enums whose int-based valueOf overloads map a code to the constant at that ordinal,
 * falling back to a fixed constant when the code is out of range.
 */
package com.mg.alertspro.billing;

public class Consts {
	public enum PurchaseState {
		PURCHASED, // purchase was successful
		CANCELED, // purchase was canceled
		REFUNDED; // purchase was refunded

		/**
		 * Index 1 gives CANCELED, and so do -1 and 3, so an unknown code counts as a cancellation.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR, RESULT_COMPLETED;

		/**
		 * Declaration order sets the codes: 0 is RESULT_OK and 7 is RESULT_COMPLETED, while 8 or
		 * more falls back to RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
