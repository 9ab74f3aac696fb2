// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.
package org.osmdroid.tileprovider.constants;

public interface OpenStreetMapTileProviderConstants {
	/** Upper bound of the threads that read tiles from files. */
	int NUMBER_OF_TILE_FILESYSTEM_THREADS = 8;
	/** Threads and pending requests of the network loader. */
	int NUMBER_OF_TILE_DOWNLOAD_THREADS = 2;
	int TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE = 40;
	/** Tiles kept in memory per provider. */
	int CACHE_MAPTILECOUNT_DEFAULT = 20;
}
