package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.EvvezaApplication;
import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.parser.CityFeedParser;
import com.mg.framework.talnelio.parser.CityInfoParser;
import com.mg.framework.talnelio.parser.ForecastJsonParser;
import com.mg.framework.talnelio.plattform.MemoryCache;
import com.mg.framework.talnelio.plattform.PersistenceCache;
import com.mg.framework.talnelio.plattform.URLBuilder;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Single entry to the feeds: builds the URL, fetches and parses it through FeedFetcher, keeps
 * forecasts in the MemoryCache and hands every asynchronous result to all registered observers.
 */
public class FeedProxy extends Observable implements Observer {
	private static FeedProxy sInstance;

	private final URLBuilder mBuilder;
	private final PersistenceCache mCache = new PersistenceCache();
	private final MemoryCache mMemoryCache = new MemoryCache();
	private final FeedFetcher mFetcher = new FeedFetcher(mCache);

	private FeedProxy(URLBuilder builder) {
		mBuilder = builder;
		if (EvvezaApplication.getAppContext() != null)
			mCache.setCacheDir(EvvezaApplication.getAppContext().getCacheDir().getAbsolutePath());
	}

	/**
	 * The first builder stays with the instance until reset().
	 */
	public static synchronized FeedProxy getInstance(URLBuilder builder) {
		if (sInstance == null)
			sInstance = new FeedProxy(builder);
		return sInstance;
	}

	/**
	 * Drops the instance with its caches.
	 */
	public static synchronized void reset() {
		sInstance = null;
	}

	public void setCacheDir(String dir) {
		mCache.setCacheDir(dir);
	}

	public void setObserver(Observer o) {
		addObserver(o);
	}

	public void removeObserver(Observer o) {
		deleteObserver(o);
	}

	public boolean inOperation() {
		return mFetcher.inOperation();
	}

	/**
	 * @return the still valid Forecast of the location when the memory cache holds one, else null;
	 *         then the observers get the downloaded Forecast, its getData() being userData
	 */
	public Object fetchWidgetFeed(Location l, Object userData) {
		Object cached = mMemoryCache.getValidForecast(l);
		if (cached == null)
			mFetcher.feedFetcherAsynchron(mBuilder.widgetFeed(l), new ForecastJsonParser(l, userData), this);
		return cached;
	}

	/**
	 * The observers get the SearchFeed of the first page.
	 */
	public void fetchSearch(String search) {
		fetchSearch(search, 0);
	}

	public void fetchSearch(String search, int offset) {
		mFetcher.feedFetcherAsynchron(mBuilder.searchFeed(search, offset), new CityFeedParser(), this);
	}

	/**
	 * The observers get a SearchFeed with the places nearest to the point, nearest first.
	 */
	public void fetchLocation(float lat, float lon) {
		mFetcher.feedFetcherAsynchron(mBuilder.nearestLocation(lat, lon), new CityFeedParser(), this);
	}

	/**
	 * Blocking form of fetchLocation.
	 *
	 * @return the SearchFeed, or a failure object or null
	 */
	public Object fetchLocationSynchronized(float lat, float lon, Object userData) {
		return mFetcher.feedFetcherSynron(mBuilder.nearestLocation(lat, lon), new CityFeedParser());
	}

	/**
	 * The observers get an ArrayList of LocationInfo.
	 */
	public void fetchLocationInfo(Location l) {
		mFetcher.feedFetcherAsynchron(mBuilder.locationInfo(l), new CityInfoParser(), this);
	}

	/**
	 * A new current location: the cached forecast of the old one goes.
	 */
	public void changeLocation(Location l) {
		mMemoryCache.reset();
	}

	/**
	 * @param before files of the persistent cache older than three days before it go; null: all
	 */
	public void clearCache(Calendar before) {
		PersistenceCache.clearCache(mCache.getCacheDir(), before);
		mMemoryCache.reset();
	}

	@Override
	public void update(Observable fetcher, Object result) {
		if (result instanceof Forecast)
			mMemoryCache.offer(result, ((Forecast) result).getLocation());
		setChanged();
		notifyObservers(result);
	}
}
