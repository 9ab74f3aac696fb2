package de.evveza.model;

import android.content.Context;

import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.SearchFeed;

import de.evveza.AlertsProUrlBuilder;

/**
 * The user's own position as a favourite: a fix is resolved to the nearest place and its warning
 * area, then the listeners are told.
 */
public class AlertsProAutoLocationProvider extends AutoLocationProvider {

	private String areaId = "";
	private String areaType = "";
	private int centerId = -1;
	private volatile boolean resolving = false;

	/**
	 * @param startLocating true asks for a fix at once
	 */
	public AlertsProAutoLocationProvider(Context context, boolean startLocating) {
		super(context);
		if (startLocating) {
			refreshLocationRequest();
		}
	}

	@Override
	protected void onFix(final android.location.Location fix) {
		if (resolving) {
			return;
		}
		resolving = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					resolve(fix.getLatitude(), fix.getLongitude());
				} finally {
					resolving = false;
				}
			}
		}, "AutoLocation").start();
	}

	/**
	 * Blocking: looks up the nearest place and its warning area, takes them over and tells the
	 * listeners. Nothing changes when a lookup fails.
	 */
	void resolve(double lat, double lon) {
		Object result = FeedProxy.getInstance(new AlertsProUrlBuilder(context)).fetchLocationSynchronized((float) lat, (float) lon, null);
		Location nearest = null;
		if (result instanceof Location) {
			nearest = (Location) result;
		} else if (result instanceof SearchFeed) {
			int index = ((SearchFeed) result).findNearestLocation((float) lat, (float) lon);
			if (index >= 0) {
				nearest = ((SearchFeed) result).getAt(0, index);
			}
		}
		if (nearest == null) {
			return;
		}
		AlertsProLocation.Area area = AlertsProLocation.lookupArea(lat, lon, nearest.getId());
		if (area == null) {
			return;
		}
		setId(nearest.getId());
		setNames(nearest.getName(), nearest.getCountryname(), nearest.getProvince());
		setGeo(lat, lon);
		areaId = area.areaId;
		areaType = area.areaType;
		centerId = area.centerId;
		setGeoPosition(true);
		notify(this);
	}

	/**
	 * "" until the position is known.
	 */
	public String getAreaId() {
		return areaId;
	}

	public String getAreaType() {
		return areaType;
	}

	public int getCenterId() {
		return centerId;
	}
}
