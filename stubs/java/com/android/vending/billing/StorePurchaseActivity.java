/*
 * Stand-in for the store app's purchase screen that the billing service's BUY_INTENT opens: it
 * ends at once with the outcome the service gave it (unpaid unless a test made the service paid).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity {

	static final String RESULT = "StorePurchaseActivity.result";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent().putExtras(getIntent());
		data.removeExtra(RESULT);
		setResult(getIntent().getIntExtra(RESULT, RESULT_CANCELED), data);
		finish();
	}
}
