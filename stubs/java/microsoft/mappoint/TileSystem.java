// Stand-in for the modified osmdroid's microsoft.mappoint.TileSystem: Web Mercator math between
// latitude/longitude, map pixels and tiles, with one map-wide tile size.
package microsoft.mappoint;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

public final class TileSystem {

	private static final double EarthRadius = 6378137;
	private static final double MinLatitude = -85.05112878;
	private static final double MaxLatitude = 85.05112878;
	private static final double MinLongitude = -180;
	private static final double MaxLongitude = 180;

	private static int mTileSize = 256;

	public static void setTileSize(final int tileSize) {
		mTileSize = tileSize;
	}

	public static int getTileSize() {
		return mTileSize;
	}

	/** Width and height of the (square) map at a level, in pixels. */
	public static int MapSize(final int levelOfDetail) {
		return mTileSize << levelOfDetail;
	}

	public static int MapSizeX(final int levelOfDetail) {
		return MapSize(levelOfDetail);
	}

	public static int MapSizeY(final int levelOfDetail) {
		return MapSize(levelOfDetail);
	}

	private static double Clip(final double n, final double minValue, final double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/** Latitude/longitude in degrees to map pixels at a level; row 0 is the north edge. */
	public static Point LatLongToPixelXY(double latitude, double longitude, final int levelOfDetail, final Point reuse) {
		final Point out = (reuse == null ? new Point() : reuse);
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);

		final double x = (longitude + 180) / 360;
		final double sinLatitude = Math.sin(latitude * Math.PI / 180);
		final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		final int mapSize = MapSize(levelOfDetail);
		out.x = (int) Clip(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int) Clip(y * mapSize + 0.5, 0, mapSize - 1);
		return out;
	}

	/** Map pixels at a level to latitude/longitude. */
	public static GeoPoint PixelXYToLatLong(final int pixelX, final int pixelY, final int levelOfDetail, final GeoPoint reuse) {
		final double mapSize = MapSize(levelOfDetail);
		final double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		final double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);

		final double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		final double longitude = 360 * x;
		final GeoPoint out = (reuse == null ? new GeoPoint(0, 0) : reuse);
		out.setLatitudeE6((int) (latitude * 1E6));
		out.setLongitudeE6((int) (longitude * 1E6));
		return out;
	}

	/** Map pixels to the tile that holds them, for tiles of the given size. */
	public static Point PixelXYToTileXY(final int pixelX, final int pixelY, final Point reuse, final int tileSize) {
		final Point out = (reuse == null ? new Point() : reuse);
		out.x = pixelX / tileSize;
		out.y = pixelY / tileSize;
		return out;
	}
}
