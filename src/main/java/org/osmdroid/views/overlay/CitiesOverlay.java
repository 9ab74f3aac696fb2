/*
 * Draws city markers parsed from a raw resource on the map, each with a label, plus a selected
 * location and a GPS location, and reports taps on them to an ICityOverlay observer. The
 * constructor parses the resource on a background thread into a CityLayerList. Work then moves to
 * the UI thread, where the list is queried as a quadtree with entryInBounds as the callback,
 * filling displayEntries with up to ten entries. Each draw prunes entries that fall outside the
 * view or the zoom, refills the list and draws it, recording label boxes in rectangles. Taps are
 * then tested against those boxes and against currentLocationRect.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.evveza.mapengine.R;

import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.util.CityEntry;
import org.osmdroid.tileprovider.util.CityLayerList;
import org.osmdroid.tileprovider.util.CityLayerParser;
import org.osmdroid.tileprovider.util.Quadtree;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class CitiesOverlay extends Overlay implements Quadtree.IQuadQuery {
	/**
	 * Callback for the host: selectedObject receives a tapped entry, and getImage may supply an
	 * icon for entries whose data is a String.
	 */
	public interface ICityOverlay {
		void selectedObject(CityEntry e);
		Bitmap getImage(CityEntry e);
	}
	
    /**
     * Position of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
     */
    private float lastX;
	private float lastY;
	private final MapView mapView;
    private final Point mMapDraw = new Point();
    private CityLayerList mEntries;
    private BoundingBoxE6 mBoundingBox;
    private Paint circleYellowPaint;
    private Paint circleRedPaint;
    private Paint circleBluePaint;
    private Paint circleWhitePaint;
    private Paint circleWhiteOutLine;
    private Paint circleBlackShadow;
    private Paint textPaint;
    private final int iconSize;
    private final int iconOffset;
    private final int pointDistance;
    /**
     * Caps both the entries held in displayEntries and the label boxes in rectangles.
     */
    private final int MAX_DISPLAY_ENTRTIES = 10;
    /**
     * Label boxes in map pixels, indexed by draw order; they are reused on every draw and read by
     * checkForObject for hit tests.
     */
    private final Rect[] rectangles = new Rect[MAX_DISPLAY_ENTRTIES];
    private final Rect bounds = new Rect();
    /**
     * Crop rectangle for icons; right and bottom are overwritten with the icon's size before each
     * use.
     */
    private final Rect source = new Rect(0,0,255,255);
    private final Rect screenBounds = new Rect();
    /**
     * Circle radii in dp, scaled to pixels in the constructor; circleSize picks one by city level.
     */
    private final float[] citySizeDpi = new float[] { 4.0f, 4.0f, 2.5f };
    /**
     * Label box of the selected location. It is collapsed to zero width when there is none, so
     * labels stop avoiding it and taps miss it.
     */
    private final Rect currentLocationRect = new Rect();
    private final Rect drawLocationRect = new Rect();
    private CityEntry currentLocation;
    private CityEntry currentGpsLocation;
    private int lastLevel = -1;
    private ICityOverlay observer;
    /**
     * Keyed by entry id, so an entry returned again by a later query replaces itself rather than
     * being added twice.
     */
    private final SparseArray<CityEntry> displayEntries = new SparseArray<CityEntry>();
    private Bitmap locationOverlay;

    public CitiesOverlay(final Context context, MapView mapView, ResourceProxy pResourceProxy, final int resourceId) {
        super(pResourceProxy);

		this.mapView = mapView;
		
        circleYellowPaint = new Paint();
        circleYellowPaint.setColor(0xfffddc01);
        circleYellowPaint.setStyle(Paint.Style.FILL);
        circleYellowPaint.setAntiAlias(true);
		
        circleRedPaint = new Paint();
        circleRedPaint.setColor(0xffff4301);
        circleRedPaint.setStyle(Paint.Style.FILL);
        circleRedPaint.setAntiAlias(true);
		
        circleBluePaint = new Paint();
        circleBluePaint.setColor(0xff2c73cd);
        circleBluePaint.setStyle(Paint.Style.FILL);
        circleBluePaint.setAntiAlias(true);

        circleWhitePaint = new Paint();
        circleWhitePaint.setColor(Color.WHITE);
        circleWhitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circleWhitePaint.setStrokeWidth(1.0f);
        circleWhitePaint.setAntiAlias(true);

        circleWhiteOutLine = new Paint();
        circleWhiteOutLine.setColor(Color.WHITE);
        circleWhiteOutLine.setStyle(Paint.Style.STROKE);
        circleWhiteOutLine.setStrokeWidth(1.0f);
        circleWhiteOutLine.setAntiAlias(true);

        circleBlackShadow = new Paint();
        circleBlackShadow.setColor(0xaa000000);
        circleBlackShadow.setStyle(Paint.Style.FILL);
        circleBlackShadow.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.city_textsize));
        textPaint.setShadowLayer(2.0f, 2.0f, 2, Color.BLACK);
        textPaint.setAntiAlias(true);
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels; at density 2.0 the icon is 96 px, the offset 8 px and the label
        // gap 20 px.
        iconSize = (int) (48.0f * metrics.density);
        iconOffset = (int) (4.0f * metrics.density);
        pointDistance = (int) (10.0f * metrics.density);
        
        // At density 2.0 the radii become 8, 8 and 5 px.
        for(int at = 0; at < citySizeDpi.length; at++){
        	citySizeDpi[at] *= metrics.density;
        }
        
        for(int pos = 0; pos < MAX_DISPLAY_ENTRTIES; pos++){
        	rectangles[pos] = new Rect();
        }
        // The catch covers only creating and starting the thread; errors during parsing happen on
        // that thread.
        try{
	        new Thread(new Runnable(){
				@Override
				public void run() {
					loadStream(context.getResources().openRawResource(resourceId));
				}
	        }).start();
        } catch(OutOfMemoryError e){ }
    }
	
	/**
	 * Degrees are stored as integer millionths, so 52.5 becomes 52500000. Map pixels are cached
	 * here, and draw recomputes them.
	 */
	public void setLocation(String name, int id, double latitude, double longitude) {
		currentLocation = new CityEntry();
		currentLocation.name = name;
		currentLocation.id = id;
		currentLocation.latitudeE6 = (int) (latitude * 1E6);
		currentLocation.longitudeE6 = (int) (longitude * 1E6);
        MapView.Projection pj = mapView.getProjection();
        pj.toMapPixels(currentLocation, mMapDraw);
        currentLocation.x = mMapDraw.x;
		currentLocation.y = mMapDraw.y;
	}

	/**
	 * Runs on the background thread; mEntries stays null until parsing finishes, and
	 * updateEntryList checks for that.
	 */
	private void loadStream(InputStream raw) {
		try{
			CityLayerParser parser = new CityLayerParser();
			mEntries = parser.parse(raw);
			// The entries shown are chosen on the UI thread, where draw and taps read them.
			mapView.post(new Runnable() {
				@Override
				public void run() {
					MapView.Projection pj = mapView.getProjection();
					updateEntryList(mapView.getBoundingBox(), pj.getZoomLevel());
					mapView.postInvalidate();
				}
			});
		} catch(Resources.NotFoundException e){
			Log.e("CitiesOverlay","missing resource");
		}
	}

	/**
	 * Quadtree callback. It keeps entries visible at the current zoom until ten are held, then
	 * returns false; entries hidden at this zoom are skipped but still return true.
	 */
	@Override
	public boolean entryInBounds(Object e) {
		if(displayEntries.size() < MAX_DISPLAY_ENTRTIES){
			CityEntry entry = (CityEntry)e;
			if(entry != null && entry.displayOnLevel(mapView.getZoomLevel(false))){
				displayEntries.put(entry.id, entry);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Drops entries hidden at this zoom or outside the bounds. Removal by e.id matches the key,
	 * since entries are stored under their id.
	 */
	static void clearBoundsSparse(SparseArray<CityEntry> entries, BoundingBoxE6 bounds, int zoomLevel) {
		for(int i = 0; i < entries.size(); i++){
			int key = entries.keyAt(i);
			Object obj = entries.get(key);
			if(obj instanceof CityEntry ){
				CityEntry e = (CityEntry)obj;
				if(!e.displayOnLevel(zoomLevel) || !bounds.contains(e.latitudeE6, e.longitudeE6)){
					entries.remove(e.id);
					// restart the scan from the first entry
					i = -1;
				}
			}
		}
	}

	/**
	 * Prunes, then tops the list up to ten from the quadtree when the parse has finished.
	 */
	void updateEntryList(BoundingBoxE6 bounds, int zoomLevel) {
		if(zoomLevel < lastLevel){
			displayEntries.clear();
			lastLevel = zoomLevel;
		}
		clearBoundsSparse(displayEntries, bounds, zoomLevel);
		if(displayEntries.size() < MAX_DISPLAY_ENTRTIES && mEntries != null){
			// Longitude maps to x and latitude to y, so top holds the south edge and is
			// numerically smaller than bottom.
			this.bounds.left = bounds.getLonWestE6();
			this.bounds.top = bounds.getLatSouthE6();
			this.bounds.right = bounds.getLonEastE6();
			this.bounds.bottom = bounds.getLatNorthE6();
			mEntries.query(this.bounds, this);
		}
	}
	
	/**
	 * Level 0 or 1 takes the first radius, level 2 the second, and any higher level the third.
	 */
	private static float circleSize(float[] citySize, int level){
		if(level <= 1){
			return citySize[0];
		}
		if(level == 2){
			return citySize[1];
		}
		return citySize[2];
	}

	/**
	 * Checks indices 0 to size inclusive; showEntry passes at - 1, so the first label checks
	 * nothing.
	 */
	private boolean matchBounds(int size, Rect current){
		for(int pos = 0; pos <= size; pos++){
			if(Rect.intersects(rectangles[pos], current)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a shadow offset by 2 px, the fill and a white outline. It then turns drawingBounds
	 * into the label's box, padded by pointDistance, for overlap and tap tests. With a null name,
	 * the box keeps its previous size.
	 */
	private void drawCircle(Canvas canvas, float circleSize, Paint color, CityEntry entry, Point drawPoint, Rect drawingBounds) {
        canvas.drawCircle(drawPoint.x+2, drawPoint.y+2, circleSize, circleBlackShadow);
        canvas.drawCircle(drawPoint.x, drawPoint.y, circleSize, color);
        canvas.drawCircle(drawPoint.x, drawPoint.y, circleSize, circleWhiteOutLine);
        if(entry.name != null){
        	textPaint.getTextBounds(entry.name,0, entry.name.length(), drawingBounds);
        }
        drawingBounds.offset(drawPoint.x, drawPoint.y + -drawingBounds.top);
        drawingBounds.right += pointDistance + 2;
		drawingBounds.top -= pointDistance;
        drawingBounds.left -= pointDistance;
        if(entry.name != null){
        	canvas.drawText(entry.name, drawPoint.x+pointDistance + 3, drawPoint.y+pointDistance-5, textPaint);
        }
    	drawLocation(canvas, entry, drawingBounds);
	}

	/**
	 * Returns the next slot index, which advances for every non-null entry whether or not its
	 * label fits.
	 */
	private int showEntry(Canvas canvas, MapView.Projection pj, int at, CityEntry e){
		if(e != null){
			pj.toMapPixelsYAware(e, mMapDraw);
	    	if(at < rectangles.length){
	    		textPaint.getTextBounds(e.name,0, e.name.length(), rectangles[at]);
	    		rectangles[at].offset(mMapDraw.x, mMapDraw.y + -rectangles[at].top);
	    		rectangles[at].right += pointDistance + 2;
				rectangles[at].top -= pointDistance;
	    		rectangles[at].left -= pointDistance;
	    		// The label is drawn only if its box overlaps no earlier label and not the
	    		// selected location's box.
	    		if(!matchBounds(at - 1, rectangles[at]) && !Rect.intersects(currentLocationRect, rectangles[at])){
		    		Paint selectedPaint = e.level >= 4 ? circleWhitePaint : circleYellowPaint;
		            float circleSize = circleSize(citySizeDpi, e.level);
			        canvas.drawCircle(mMapDraw.x+2, mMapDraw.y+2, circleSize, circleBlackShadow);
			        canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize, selectedPaint);
			        if(selectedPaint != circleWhitePaint){
				        canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize(citySizeDpi, e.level), circleWhiteOutLine);
			        }
			        canvas.drawText(e.name, mMapDraw.x+pointDistance, mMapDraw.y, textPaint);
			        // Skipped for the selected location, whose drawCircle call already draws this
			        // text.
			        if(currentLocation == null || currentLocation.id != e.id){
			        	drawLocation(canvas, e, rectangles[at]);
			        }
		    	} else {
					// Overlapping entries get a bare dot. Their box is collapsed to zero width, so
					// it neither blocks later labels nor catches taps.
					if(locationOverlay == null){
						Paint paint = e.level >= 4 ? circleWhitePaint : circleYellowPaint;
						rectangles[at].right = rectangles[at].left;
			            float circleSize = circleSize(citySizeDpi, e.level);
				        canvas.drawCircle(mMapDraw.x+2, mMapDraw.y+2, circleSize, circleBlackShadow);
				        canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize, paint);
					}
		    	}
	    	}
	    	return at + 1;
		}
    	return at;
	}

	private void showDisplayEntriesSparse(SparseArray<CityEntry> entries, Canvas canvas, MapView.Projection pj){
		int at = 0;
		for(int i = 0; i < entries.size(); i++){
			int key = entries.keyAt(i);
			CityEntry obj = entries.get(key);
			if(obj != null){
				at = showEntry(canvas, pj, at, obj);
			}
		}
	}

    @Override
    protected void draw(final Canvas canvas, final MapView osmv, final boolean shadow) {
		// Skips the shadow pass and any frame drawn mid-pinch, where the scale is not 1.0.
		if(!shadow && mapView.mMultiTouchScale == 1.0 && isEnabled()) {
	        final MapView.Projection pj = mapView.getProjection();
	        mBoundingBox = osmv.getBoundingBox(osmv.getMapFactor(), osmv.getWidth(), osmv.getHeight(), screenBounds, mBoundingBox);
	        
	        updateEntryList(mBoundingBox, pj.getZoomLevel());
	
	    	if(canvas != null){
		    	// With a location bitmap, entries are drawn first, beneath the markers.
		    	if(locationOverlay != null){
			        showDisplayEntriesSparse(displayEntries, canvas, pj);
		    	}
		        if(currentGpsLocation != null){
			        pj.toMapPixelsYAware(currentGpsLocation, mMapDraw);
			        currentGpsLocation.x = mMapDraw.x;
					currentGpsLocation.y = mMapDraw.y;
					drawCircle(canvas, circleSize(citySizeDpi, 1), circleBluePaint, currentGpsLocation, mMapDraw, drawLocationRect);
		        }
		        
		        if(currentLocation != null){
			        pj.toMapPixelsYAware(currentLocation, mMapDraw);
			        currentLocation.x = mMapDraw.x;
					currentLocation.y = mMapDraw.y;
					
					if(locationOverlay == null){
						drawCircle(canvas, circleSize(citySizeDpi, 1), circleRedPaint, currentLocation, mMapDraw, currentLocationRect);
					} else {
				        // Centres the bitmap on the point, shifted 2 px like the circle shadows.
				        canvas.drawBitmap(locationOverlay, mMapDraw.x+2-locationOverlay.getHeight()/2, mMapDraw.y+2-locationOverlay.getWidth()/2, null);
					}
		        } else {
			        currentLocationRect.right = currentLocationRect.left;
		        }

		        // Without a bitmap, entries are drawn last, after currentLocationRect is set, so
		        // their labels avoid the selected location.
		        if(locationOverlay == null){
		        	showDisplayEntriesSparse(displayEntries, canvas, pj);
		        }
	    	}
		}
    }

	/**
	 * Draws extra text, and an optional icon, for entries whose data is a String. It positions
	 * them at mMapDraw rather than at the entry, so callers must have just projected the entry
	 * there.
	 */
	private void drawLocation(Canvas canvas, CityEntry e, Rect bounds) {
		if(e.data instanceof String){
			Bitmap icon = null;
			if(observer != null){
				icon = observer.getImage(e);
			}
			if(icon != null){
				// At density 1.0 the icon spans x - 44 to x + 8, and the same range on y.
				drawLocationRect.left = mMapDraw.x - iconSize + iconOffset;
				drawLocationRect.top = mMapDraw.y - iconSize + iconOffset;
				drawLocationRect.right = drawLocationRect.left + iconSize + iconOffset;
				drawLocationRect.bottom = drawLocationRect.top + iconSize + iconOffset;
				source.right = icon.getWidth();
				source.bottom = icon.getHeight();
				canvas.drawBitmap(icon, source, drawLocationRect, null);
			}
			canvas.drawText((String)e.data, mMapDraw.x - 10, mMapDraw.y + 30, textPaint);
		}
	}

	/**
	 * Pairs the sparse array's index i with rectangles[i], relying on draw order; the first box
	 * containing the point is reported.
	 */
	private boolean checkForObject(SparseArray<CityEntry> displayEntries, int atx, int aty){
		for(int i = 0; i < displayEntries.size(); i++){
			int key = displayEntries.keyAt(i);
			CityEntry e = displayEntries.get(key);
			if(i < MAX_DISPLAY_ENTRTIES && rectangles[i].contains(atx, aty)){
				if(observer != null){
					observer.selectedObject(e);
				}
				return true;
			}
		}
		return false;
	}

    @Override
    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
        if(event.getAction() == MotionEvent.ACTION_UP){
        	// A tap is an up within 30 px of the down, measured as |dx| + |dy|; a move of 12 and
        	// 15 px sums to 27 and counts.
        	if(Math.abs(event.getX() - lastX) + Math.abs(event.getY() - lastY) < 30){
	        	Rect screenRect = mapView.getScreenRect(screenBounds);
	        	// Adds the screen's origin in map pixels, so the point shares the coordinates of
	        	// the label boxes.
	        	int atx = (int) (screenRect.left + event.getX());
				int aty = (int) (screenRect.top + event.getY());
	    		boolean ret = checkForObject(displayEntries, atx, aty);
	    		if(ret){
	    			return true;
	    		}
	    		// The selected location is tested only after every city label.
	    		if(currentLocation != null && currentLocationRect.contains(atx, aty)){
	    			if(observer != null){
	    				observer.selectedObject(currentLocation);
	    			}
	    			return true;
	    		}
        	}
        } else if(event.getAction() == MotionEvent.ACTION_DOWN){
        	lastX = event.getX();
        	lastY = event.getY();
        }
        // Unhandled events return false, so the map keeps receiving them.
        return false;
    }
}
