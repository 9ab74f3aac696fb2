/*
 * A location whose position is found at run time and which keeps listeners that are told when it
 * changes. Subclasses supply the geo-position check and the refresh request, and call notify with
 * the new location. Any two automatic locations count as the same location.
 */
package com.mg.framework.talnelio.model;

import java.util.ArrayList;
import java.util.List;

public abstract class AutoLocation extends Location {

	public interface LocationChangedListener
	{
		abstract void onChange(Location l);
	}

	/**
	 * register skips a listener already present by equals, and unregister removes the first equal
	 * entry.
	 */
	public final List<LocationChangedListener> observerList = new ArrayList<>();

	public AutoLocation(int aContinent, int aCountry, int aId, double aLatitude, double aLongitude) {
		super(aContinent, aCountry, aId, aLatitude, aLongitude);
	}

	public void register(LocationChangedListener newlistener) {
		int i = observerList.indexOf(newlistener);
		if (i == -1) {
			observerList.add(newlistener);
		}
	}

	public void unregister(LocationChangedListener newlistener) {
		observerList.remove(newlistener);
	}

	public void notify(Location location) {
		for (int i = 0; i < observerList.size(); ++i) {
			LocationChangedListener observer = observerList.get(i);
			// The list is public, so null entries can appear, and they are skipped.
			if (observer != null) {
				observer.onChange(location);
			}
		}
	}

	public abstract boolean hasGeoPosition();
	public abstract void refreshLocationRequest();

	@Override
	public boolean isSame(Location l) {
		// Any AutoLocation matches any other, so Favorites.add refuses a second one once an
		// automatic entry is stored.
		return (l instanceof AutoLocation) || super.isSame(l);
	}

	@Override
	public String getAdditional() {
		return "<auto/>";
	}
}
