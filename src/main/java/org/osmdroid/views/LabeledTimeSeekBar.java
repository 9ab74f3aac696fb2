/*
 * Wraps a SeekBar in a layout and paints a time scale behind it: ticks with time labels along the
 * bottom and weekday names along the top, covering startDate to endDate. The scale is rendered
 * into an offscreen bitmap that is rebuilt only when setDates marks it dirty or the view size
 * changes. onDraw just copies that bitmap. Progress, max and listener calls pass straight to the
 * inner SeekBar. Nothing is drawn until setDates has supplied both dates, except in layout
 * previews, where a five-day range is filled in.
 */
package org.osmdroid.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evveza.mapengine.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LabeledTimeSeekBar extends RelativeLayout {

	private TextPaint textPaint;
	private SeekBar timeSeekBar;
	private Date startDate = null;
	private Date endDate = null;
	/**
	 * Twice the thumb offset. Half of it is kept free at each end, so the scale spans the range
	 * the thumb centre can travel.
	 */
	private int thumbWidth  = 0;
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Reused cursor for tick and day positions, so drawing allocates no Dates per tick.
	 */
	private final Date dtg = new Date(0);
	private Date dtgStart = new Date(0);
	/**
	 * Reused only to measure the widest time labels; both are reset before each measurement.
	 */
	private final Date dtg0000 = new Date(0);
	private final Date dtg2300 = new Date(23*60*60*1000);
	private Bitmap bufferedBitmap;
	private Canvas bufferedCanvas;
	private boolean bufferedBitmapIsDirty = true;
	private final SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.getDefault());
	
	public LabeledTimeSeekBar(Context context) {
		super(context);
		init(context);
	}

	public LabeledTimeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LabeledTimeSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    @SuppressLint("NewApi")
    private void init(Context context) {
    	int fontSize = getDips(context, 12);

    	// A ViewGroup skips onDraw by default; without this call the scale would never be painted.
    	setWillNotDraw(false);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		setLayerType(LAYER_TYPE_HARDWARE, null);
    	}
    	
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(fontSize);
        
        // GMT makes tick alignment and day boundaries fall on UTC midnight; the weekday names are
        // those of these UTC days.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        weekDay.setTimeZone(calendar.getTimeZone());
        
        timeSeekBar = new SeekBar(getContext());
        timeSeekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.timeseekbar));
        

        RelativeLayout.LayoutParams timeSeekBarLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        
        addView(timeSeekBar, timeSeekBarLayoutParams);
        
        thumbWidth = timeSeekBar.getThumbOffset() * 2;

        if (isInEditMode()) {
        	startDate = new Date();
        	endDate = new Date(startDate.getTime() + 5 * 24 * 60 * 60 * 1000l);
        }
    }
    
    /**
     * This method converts density independent pixels to device specific pixels.
     * 
     * @param context
     *            Context to get device specific display metrics
     * @param pixel
     *            A value in dp unit
     * @return the rounded px value
     */
    	public int getDips(Context context, int pixel) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
    				.getMetrics(metrics);
    		// Rounds to nearest; for example, 12 dp at density 2.0 gives 24.5, which truncates to
    		// 24.
    		return (int) ((pixel * metrics.density) + 0.5f);
    	}
    	 
    	public int getPixels(Context context, int dips) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
    				.getMetrics(metrics);
    		// Divides by density instead, so 10 at density 2.0 gives 5.5, which truncates to 5.
    		return (int) ((dips / metrics.density) + 0.5f);
    	}    
    	private static float getTimeDelta(Date startDate, Date endDate) {
       	 // Returns seconds, so two dates six hours apart give 21600.0.
       	 return (float)(endDate.getTime()-startDate.getTime()) * 0.001f;
       }
    	private void updateBufferedBitmap(Canvas canvas) {
    		
    		// The bitmap is reused across redraws, so the old scale must be wiped first.
    		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    		 int startX = thumbWidth/2;
    		 int endX = canvas.getWidth() - thumbWidth/2;
             int sizeX = endX-startX;
             
             float deltaTime = getTimeDelta(startDate, endDate);
             float textHeight = textPaint.getTextSize();
             DateFormat tf;
             // If in IDE, mock format.
             if (isInEditMode()) {
            	 tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
             } else {
            	 tf = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());
             }
             // Subtracting the formatter zone's raw offset makes these instants format as local
             // midnight and 23:00, which are the widest hour labels in either 24-hour or AM/PM
             // form.
             dtg0000.setTime(24*60*60*1000 - tf.getCalendar().getTimeZone().getRawOffset()); // midnight
             dtg2300.setTime(23*60*60*1000 - tf.getCalendar().getTimeZone().getRawOffset()); 
             CharSequence teststring1 = tf.format(dtg0000);	// e.g. "00:00" or "12:00 AM"
             CharSequence teststring2 = tf.format(dtg2300);  // e.g. "23:00" or "11:00 PM"
             float width1 = textPaint.measureText(teststring1, 0, teststring1.length());
             float width2 = textPaint.measureText(teststring2, 0, teststring2.length());
             float labelWidth = width1 > width2 ? width1 : width2;
             
             // Spans under one day get 2-hour ticks; a five-day span gets 6-hour ticks.
             long tickInterval =  1000f * deltaTime < 24 * 60 * 60 * 1000 ? 2 * 60 * 60 * 1000 : 6 * 60 * 60 * 1000; // 2hrs : 6hrs
             
             // Truncating to UTC midnight of the start day aligns ticks to whole GMT hours.
             calendar.setTime(startDate);
             calendar.set(Calendar.HOUR_OF_DAY, 0);
             calendar.set(Calendar.MINUTE, 0);
             calendar.set(Calendar.SECOND, 0);
             calendar.set(Calendar.MILLISECOND, 0);
             dtgStart = (Date)calendar.getTime().clone();
             dtg.setTime(dtgStart.getTime());

             // advance to the first tick not before the start date
             while(dtg.before(startDate)) {
            	// With 6-hour ticks and a start at 07:30 UTC, the cursor stops at 12:00.
            	dtg.setTime(dtg.getTime()+tickInterval);
             }
             
             // Counts ticks across the span; for example, five days with 6-hour ticks gives 20,
             // and step is the pixel distance between them.
             float dtgsCount = deltaTime / (tickInterval/1000); // number of dtg's on scale
             float step = sizeX / dtgsCount;
             boolean showMinorTicks = step >= 5; // must be at least 5 pixel apart, otherwise discard
 			dtgsCount = (float) Math.floor(dtgsCount);
 			// Picks the smallest mod with step above labelWidth/mod, capped at 300. For example,
 			// step 20 and label width 50 fail at 1 and 2 and stop at 3, so every third tick is
 			// labelled.
 			int mod = 1;
 			// label only every mod-th tick so labels don't overlap
 			for (; step <= (labelWidth / mod) && mod < 300; mod++);

			// getPixels divides by density, so this margin is 10 divided by the density in pixels.
			int marginX = getPixels(getContext(), 10);
             // The first tick's offset from startDate, as a fraction of the span, scaled to the
             // usable width.
             float x = (float)startX + getTimeDelta(startDate, dtg)/deltaTime * (float)sizeX;
             for (int i = 0; i < dtgsCount; i++) {
     				if (i % mod == 0) {
     					CharSequence str = tf.format(dtg);
     					// Centres the label on the tick and clamps it to the left edge; the view's
     					// bottom edge is the baseline.
     					int xPos = Math.round(x - textPaint.measureText(str, 0, str.length()) / 2f); // start bottom middle
     					if (xPos < 0) {
							xPos = 0;
					}
						canvas.drawText(str, 0, str.length(), xPos, getHeight(), textPaint);
						xPos = Math.round(x);
						
						// Major ticks run from just above the labels up to a little below mid
						// height.
						canvas.drawLine(xPos, getHeight()-textHeight-getPixels(getContext(), 2), xPos, getHeight()/2 + marginX, textPaint);
				} else {
					if (showMinorTicks) {
						int xPos = Math.round(x);
						
						// Minor ticks stop higher above the labels than major ticks, so they come
						// out shorter.
						canvas.drawLine(xPos, getHeight()-textHeight-getPixels(getContext(), 7), xPos, getHeight()/2 + marginX, textPaint);
					}
					
				}

     			x += step;
     			dtg.setTime(dtg.getTime() + tickInterval);
             }
			// Resets the cursor to UTC midnight of the start day for the weekday pass.
			dtg.setTime(dtgStart.getTime());
             
             float days = deltaTime / 86400f;
             step = sizeX / days;
             long startDay = startDate.getTime() / (1000*60*60*24);
             long endDay = endDate.getTime() / (1000*60*60*24);
             // Counts the UTC days the range touches, so a start on day N and an end on day N+4
             // give 5.
             int numDays = (int)(endDay - startDay) + 1;
             int dayNameMargin = -5;
             
             float previousDayNameRight = 0; // no two labels within each others bounds.
             // dtg is at or before startDate, so the first day's x lies at or left of startX.
             x = (float)startX  + getTimeDelta(startDate, dtg)/deltaTime * (float)sizeX;
             for (int i = 0; i < numDays; i++) {
 				CharSequence dayName;
				if (isInEditMode()) {
					dayName = "Mo";
				} else {
					dayName = this.weekDay.format(dtg);
				}
 				float width = textPaint.measureText(dayName, 0, dayName.length());
                 
                 int xPos = Math.round(x);
                // Keeps the day position at least 10 px in from the left edge.
                if (xPos < 10) {
					xPos = 10;
				}

				if (i == 0) { // show weekday inside window when first one
                	// The first, possibly partial, day gets its name only if it fits before the
                	// next day boundary.
                	if (xPos + width < x + step + dayNameMargin)
                		canvas.drawText(dayName, 0, dayName.length(), xPos+dayNameMargin, textHeight, textPaint);
                } else {
						// A separator line marks each later day boundary.
						canvas.drawLine(xPos, textHeight + 5, xPos, getHeight() / 2, textPaint);
					
					float aboveX = xPos+width;
					// Moves a name that would spill past the right edge back inside it.
					float backIntoVisibleBounds = aboveX - canvas.getWidth();
					if (backIntoVisibleBounds > 0) {
						xPos -= (int) backIntoVisibleBounds; // align to right window border if outside
					}
					float startText = xPos + dayNameMargin;
					// Skips a name that would overlap the previous one.
					if(startText > previousDayNameRight) {
						canvas.drawText(dayName, 0, dayName.length(), startText, textHeight, textPaint);
						previousDayNameRight = startText+width;
					}
 				}
				
                 x += step;
                 dtg.setTime(dtg.getTime()+ (24 * 60 * 60 * 1000));
             }
    	}
    	
    private void conditionalUpdateBufferedBitmap(Canvas canvas) {

    	 // Without both dates there is no range to draw, so the buffer is left as it is.
    	 if(startDate != null && endDate != null) {
    		 // A size change needs a new bitmap, and a new bitmap is blank, so it is marked dirty.
    		 if (bufferedBitmap == null || bufferedBitmap.getWidth() != canvas.getWidth() || bufferedBitmap.getHeight() != canvas.getHeight()) {
    		    	
    		    	try {
        			    	bufferedBitmap =  Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
    		            bufferedCanvas = new Canvas(bufferedBitmap);
    		            bufferedBitmapIsDirty = true;
    		     }
    		     catch (OutOfMemoryError e) {
    			        // The old bitmap, if any, is kept and drawn as it is.
    			        Log.e("LabeledTimeSeekBar", "OutofMemoryError " + e.getMessage());
    			        return;
    			 }
    		}
    		if (bufferedBitmapIsDirty) {
				updateBufferedBitmap(bufferedCanvas);
				bufferedBitmapIsDirty = false;
			}
	    }
    }
    
    public void setProgress(int newValue) {
    	timeSeekBar.setProgress(newValue);
    }
    
    public void setSecondaryProgress(int newValue) {
    	timeSeekBar.setSecondaryProgress(newValue);
    }
    
     public void setMax(int newValue) {
    	timeSeekBar.setMax(newValue);
    }
    
     public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    	 timeSeekBar.setOnSeekBarChangeListener(listener);
     }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears the view before the cached bitmap is copied in.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        conditionalUpdateBufferedBitmap(canvas);
        if (bufferedBitmap != null) {
        	canvas.drawBitmap(bufferedBitmap, 0, 0, null);
        }
    }
    
    public void setDates(Date startDate, Date endDate) {
    	this.startDate = startDate;
    	this.endDate = endDate;
    	this.bufferedBitmapIsDirty = true;
    	invalidate();
    	// New dates start the thumb back at the beginning of the range.
    	timeSeekBar.setProgress(0);
    }
}
