package com.mg.framework.talnelio.model;

/**
 * Storage of the favourites, used by Settings.
 */
public interface FavoriteLoader {
	/**
	 * Adds the stored favourites to favs; false when nothing was stored.
	 */
	public boolean load(Favorites favs);

	public void save(Favorites favs);

	public Favorites defaults();
}
