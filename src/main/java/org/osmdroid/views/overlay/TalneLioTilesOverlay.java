package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evveza.mapengine.R;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.util.ReferenceDrawable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses a crop of one background image as the placeholder for tiles not yet loaded. If that image
 * cannot be decoded, it falls back to a grid tile.
 */
public class TalneLioTilesOverlay extends TilesOverlay {
	private static final Logger logger = LoggerFactory.getLogger(TalneLioTilesOverlay.class);
	private Bitmap background;
	private int shiftValue = 0;
	private Rect src;
	private ColorFilter cf;

	public TalneLioTilesOverlay(Context c, MapTileProviderBase aTileProvider, ResourceProxy pResourceProxy, ColorFilter cf) {
		super(aTileProvider, pResourceProxy);
		this.cf = cf;
		prepareBackground(c);
	}

	public void updateColorFilter(ColorFilter cf){
		this.cf = cf;
	}

	private void prepareBackground(Context c){
		// shiftValue becomes log2 of the tile size, so 256 gives 8.
		int aTileSize = TileSystem.getTileSize();
		while (aTileSize> 1) {
			aTileSize = aTileSize >> 1;
			shiftValue += 1;
		}
		try{
			background = BitmapFactory.decodeResource(c.getResources(), R.drawable.mapengine_background);
			src= new Rect();
			Rect dest= new Rect();
			int aTileSizePixels;
			if(mTileProvider.getTileSource() != null) {
				aTileSizePixels= mTileProvider.getTileSource().getTileSizePixels();
			}
			else{
				aTileSizePixels = TileSystem.getTileSize();
			}
			dest.right= aTileSizePixels-1;
			dest.bottom= aTileSizePixels-1;
		} catch(Exception e){
			logger.error("Exception ",e);
		} catch (OutOfMemoryError e) {
			logger.error("Can't load background ");
		}
	}

	@Override
	Drawable getLoadingTile(final int pTileX, final int pTileY, int pZoomLevel) {
		Drawable aDrawable= null;
		if (background != null) {
			try {
				// The tile's map-pixel origin (tile << shiftValue) is scaled to background pixels.
				// For a 512 px wide background at a 512 px map size, tile 1 starts at 256 and is
				// 256 wide. Multiplying before dividing keeps the integer precision; the product is
				// a long, as it passes the int range at high zoom. Where a tile covers less than one
				// background pixel, the crop is one pixel.
				src.left= (int) ((long)background.getWidth() * (pTileX<<shiftValue) / TileSystem.MapSizeX(pZoomLevel));
				src.top= (int) ((long)background.getHeight() * (pTileY<<shiftValue) / TileSystem.MapSizeY(pZoomLevel));
				src.right=src.left;
				src.bottom=src.top;
				src.right += Math.max(1, (background.getWidth()<<shiftValue)/ TileSystem.MapSizeX(pZoomLevel));
				src.bottom += Math.max(1, (background.getHeight()<<shiftValue)/ TileSystem.MapSizeY(pZoomLevel));
				aDrawable= new ReferenceDrawable(background, src);
				if(cf != null){
					aDrawable.setColorFilter(cf);
				}
				return aDrawable;
			} catch(OutOfMemoryError e){
				logger.error("OutOfMemoryError ",e);
			}
		}

		// check if we have a loading tile bitmap (once) and stick with it if we do
		if (mLoadingTile == null) {
			if (mLoadingBackgroundColor != Color.TRANSPARENT) {
				// the bitmap isn't actually used if there's no background color, so don't bother
				try {
					final int tileSize;
					if(mTileProvider.getTileSource() != null) {
						tileSize = mTileProvider.getTileSource().getTileSizePixels();
					}
					else {
						tileSize= 256;
					}

					final Bitmap bitmap= Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
					final Canvas canvas= new Canvas(bitmap);
					canvas.drawColor(mLoadingBackgroundColor);

					// Draw a grid on the tile.
					if (loadingPaint == null) {
						loadingPaint= new Paint();
					}
					loadingPaint.setColor(mLoadingLineColor);
					loadingPaint.setStrokeWidth(0);

					// One line every tileSize/8 px, which is 32 px for a 256 px tile.
					for (int a= 0; a< tileSize; a+= tileSize/ 8) {
						canvas.drawLine(0, a, tileSize, a, loadingPaint);
						canvas.drawLine(a, 0, a, tileSize, loadingPaint);
					}

					mLoadingTile= new BitmapDrawable(mResourceProxy.getResources(), bitmap);
				}
				catch (final OutOfMemoryError e) {
					logger.error("OutOfMemoryError getting loading tile", e);
				}
			}
		}

		return mLoadingTile;
	}
}
