// Stand-in for the modified osmdroid's org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase:
// a tile source of image tiles; decodes into bitmaps taken from the bitmap pool.
package org.osmdroid.tileprovider.tilesource;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.packageConst;

public abstract class BitmapTileSourceBase implements ITileSource {

	private final String mName;
	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private final int mTileSizePixels;
	protected final String mImageFilenameEnding;
	protected String mDebug;
	private AllocatedBitmapProvider mBitmapProvider;

	public BitmapTileSourceBase(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding) {
		mName = aName;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;
		mImageFilenameEnding = aImageFilenameEnding;
	}

	@Override
	public int ordinal() {
		// Always 0 in this stub, and the resource id passed to the constructor is not kept. In
		// osmdroid, each new tile source takes the next number of a shared counter as its ordinal,
		// and the resource id is stored for the localized name.
		return 0;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	@Override
	public int getTileSizePixels() {
		return mTileSizePixels;
	}

	@Override
	public Calendar timestamp() {
		return null;
	}

	@Override
	public String getBaseDirectory() {
		return packageConst.getTilePath();
	}

	public void setBitmapProvider(final AllocatedBitmapProvider pBitmapProvider) {
		mBitmapProvider = pBitmapProvider;
	}

	/** A drawable to use instead of loading the tile, or null to load it. */
	public Drawable hasPreAssemled(final MapTile pTile) {
		return null;
	}

	/** The file name part of one quarter of a tile stored as a 2x2 block: "_0" to "_3". */
	protected String tileNumberToPart(final int x, final int y) {
		return "_" + ((y & 1) * 2 + (x & 1));
	}

	public Drawable getDrawable2(final InputStream aFileInputStream) throws LowMemoryException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int len;
			while ((len = aFileInputStream.read(buffer)) != -1)
				out.write(buffer, 0, len);
			return getDrawable2(out.toByteArray());
		} catch (final IOException e) {
			return null;
		}
	}

	@Override
	public Drawable getDrawable2(final byte[] data) throws LowMemoryException {
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			Bitmap bitmap;
			if (mBitmapProvider != null) {
				options.inBitmap = mBitmapProvider.get();
				options.inTempStorage = mBitmapProvider.getTempStorage();
				try {
					bitmap = decode(data, options);
				} finally {
					mBitmapProvider.releaseTempStorage();
				}
			} else
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return bitmap == null ? null : new BitmapDrawable((Resources) null, bitmap);
		} catch (final OutOfMemoryError e) {
			throw new LowMemoryException(e);
		}
	}

	private static Bitmap decode(final byte[] data, final BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (final IllegalArgumentException e) {
			// the pooled bitmap does not fit this tile
			options.inBitmap = null;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
	}

	public static final class LowMemoryException extends Exception {
		private static final long serialVersionUID = 146526524087765134L;

		public LowMemoryException(final Throwable pThrowable) {
			super(pThrowable);
		}
	}
}
