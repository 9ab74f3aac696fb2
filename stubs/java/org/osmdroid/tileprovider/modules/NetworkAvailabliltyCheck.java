// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck:
// asks the connectivity service whether a network is up.
package org.osmdroid.tileprovider.modules;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailabliltyCheck implements INetworkAvailablityCheck {

	private final ConnectivityManager mConnectionManager;

	public NetworkAvailabliltyCheck(final Context aContext) {
		mConnectionManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean getNetworkAvailable() {
		final NetworkInfo networkInfo = mConnectionManager == null ? null : mConnectionManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
