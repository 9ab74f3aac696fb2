package com.mg.framework.talnelio.model;

import java.util.Calendar;

/**
 * Process-wide settings: favourites (kept through a FavoriteLoader), the current location, the
 * units and the premium state.
 */
public class Settings {
	private static Settings sInstance;

	private FavoriteLoader mLoader;
	private Favorites mFavorites = new Favorites();
	private Location mLocation;
	private Calendar mPremium;
	private int mTemperatureUnit = 1;
	private int mWindUnit = 1;
	private int mPressureUnit = 1;
	private int mPrecipitationUnit = 1;
	private int mAltitudeUnit = 1;
	private int mFutureImages;
	private int mBackgroundColor;

	public static synchronized Settings getInstance() {
		if (sInstance == null)
			sInstance = new Settings();
		return sInstance;
	}

	/**
	 * Lenient parse; 0 for text that is no number.
	 */
	public static int getInteger(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * Loads the favourites, or the loader's defaults when none are stored, and keeps the loader
	 * for saving.
	 */
	public synchronized void applyLoad(FavoriteLoader loader) {
		mLoader = loader;
		Favorites favs = new Favorites();
		if (!loader.load(favs))
			favs = loader.defaults();
		mFavorites = favs;
	}

	public synchronized Favorites getFavorites() {
		return mFavorites;
	}

	public synchronized void setFavorites(Favorites favs) {
		mFavorites = favs;
		if (mLoader != null)
			mLoader.save(favs);
	}

	public synchronized void resetFavorites() {
		setFavorites(mLoader != null ? mLoader.defaults() : new Favorites());
	}

	public AutoLocation getAutoLocation() {
		return (AutoLocation) getFavorites().findAutoLocation();
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location l) {
		mLocation = l;
	}

	public void load(int temperatureUnit, int windUnit, int pressureUnit, int precipitationUnit) {
		mTemperatureUnit = temperatureUnit;
		mWindUnit = windUnit;
		mPressureUnit = pressureUnit;
		mPrecipitationUnit = precipitationUnit;
	}

	public void loadAltitudeUnit(int altitudeUnit) {
		mAltitudeUnit = altitudeUnit;
	}

	public int getTemperatureUnit() {
		return mTemperatureUnit;
	}

	public int getAltitudeUnit() {
		return mAltitudeUnit;
	}

	/**
	 * Premium only while the premium date lies in the future.
	 */
	public boolean isPremium() {
		Calendar premium = mPremium;
		return premium != null && premium.after(Calendar.getInstance());
	}

	public Calendar getPremium() {
		return mPremium;
	}

	/**
	 * @param premium end of the premium time, null for none
	 */
	public void setPremium(Calendar premium) {
		mPremium = premium;
	}

	public void setFutureImages(int count) {
		mFutureImages = count;
	}

	public boolean hasBackgroundColor() {
		return mBackgroundColor != 0;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}
}
