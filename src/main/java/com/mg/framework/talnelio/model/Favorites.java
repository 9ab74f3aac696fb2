/*
 * Keeps the user's ordered list of saved locations and tells registered listeners after add,
 * insert or delete change it. The mutating methods lock the instance, while registration and
 * notification lock the listener set, so a notification from add runs with both locks held.
 * deleteAlways and defaults change the list without notifying anyone.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.plattform.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Favorites
{
	private final List<Location> mFavorites      = new ArrayList<Location>();

	// listeners
	private final Set<FavoritesChangedListener> mObserverList = new HashSet<FavoritesChangedListener>();

	public interface FavoritesChangedListener
	{
		abstract void onFavoritesChange(Favorites favorites);
	}

	public synchronized boolean add(Location location)
	{
		if( location == null )
			return false;

		// already available
		for(int i = 0; i < mFavorites.size(); ++i)
			if( get(i).isSame( location ) )
				return false;

		this.mFavorites.add( location );
		notifyObservers();
		return true;
	}

	public synchronized void insert(Location location, int insertposition)
	{
		if( location != null ) {
			// No duplicate check here. An index outside 0..size makes ArrayList throw
			// IndexOutOfBoundsException.
			this.mFavorites.add(insertposition, location);
			notifyObservers();
		}
	}

	public synchronized void delete(Location location)
	{
		// Keeps the list from dropping below one entry. When more than one is stored, listeners
		// are notified even if the location was not in the list.
		if( mFavorites.size() > 1 ) {
			this.mFavorites.remove(location);
			notifyObservers();
		}
	}

	public synchronized void deleteAlways(Location location)
	{
		this.mFavorites.remove(location);
		// do not fire
	}

	public Location get(int index)
	{
		try {
			// An index out of range gives null instead of throwing.
			return this.mFavorites.get(index);
		} catch (IndexOutOfBoundsException e){
			return null;
		}
	}

	public boolean isEmpty()
	{
		// A list holding only the automatic location counts as empty.
		return (mFavorites.size() == 0) || ( (mFavorites.size() == 1) && (mFavorites.get(0) instanceof AutoLocation) );
	}

	public int size()
	{
		return mFavorites.size();
	}

	public void defaults()
	{
		mFavorites.clear();
		Log.v("Favorites", "defaults()");
	}

	public Location find(int lid)
	{
		for(int i = 0; i < mFavorites.size(); ++i) {
			// Returns the first entry with that id; findAll collects every match.
			if( get(i).getId() == lid )
				return get(i);
		}
		return null;
	}

	public Location findAutoLocation()
	{
		for(int i = 0; i < mFavorites.size(); ++i) {
			if( get(i) instanceof AutoLocation )
				return get(i);
		}
		return null;
	}

	public List<Location> findAll(int lid)
	{
		final List<Location> locations = new ArrayList<>();
		for(int i = 0; i < mFavorites.size(); ++i) {
			if( get(i).getId() == lid )
				locations.add( get(i) );
		}
		return locations;
	}


	//  Observable


	public void register(FavoritesChangedListener newlistener) {
		synchronized (mObserverList) {
			mObserverList.add(newlistener);
		}
	}

	public void unregister(FavoritesChangedListener newlistener) {
		synchronized (mObserverList) {
			mObserverList.remove(newlistener);
		}
	}

	public void notifyObservers() {
		synchronized (mObserverList) {
			for(FavoritesChangedListener observer : mObserverList) {
				if (observer != null) {
					observer.onFavoritesChange(this);
				}
			}
		}
	}

}
