package de.evveza.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.mg.framework.talnelio.model.AutoLocation;

import de.evveza.Log;

/**
 * The user's own position from the device's location service. Each request takes the last known
 * fix at once and asks for one new fix; every fix goes to onFix.
 */
public abstract class AutoLocationProvider extends AutoLocation implements LocationListener {

	protected final Context context;
	private boolean geoPosition = false;

	public AutoLocationProvider(Context context) {
		super(0, 0, 0, 0.0, 0.0);
		this.context = context.getApplicationContext();
	}

	/**
	 * Handles a new fix of the device, called on the UI thread.
	 */
	protected abstract void onFix(android.location.Location fix);

	@Override
	public boolean hasGeoPosition() {
		return geoPosition;
	}

	protected void setGeoPosition(boolean geoPosition) {
		this.geoPosition = geoPosition;
	}

	/**
	 * Asks for a fix; does nothing without the location permission.
	 */
	@Override
	public void refreshLocationRequest() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String provider = manager.getBestProvider(criteria, true);
			if (provider == null) {
				return;
			}
			android.location.Location last = manager.getLastKnownLocation(provider);
			if (last != null) {
				onFix(last);
			}
			manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e("AutoLocationProvider", e + " in refreshLocationRequest()");
		}
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		if (location != null) {
			onFix(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
