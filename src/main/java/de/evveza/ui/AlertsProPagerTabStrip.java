/*
 * Extends the support PagerTabStrip so that, after the tabs are drawn, it can paint a page
 * indicator near the top: a line in the light color with one slot per page, and over the selected
 * slot a dot in the tab indicator color with a dark edge. The indicator appears only after three
 * calls: setPageIndicator(true), setCurrentSelected with an index of 0 or more, and setChildCount
 * with more than one page. The setters only store values, so a change shows on the next draw.
 */
package de.evveza.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import com.mg.alertspro.R;

import de.evveza.AlertsProApplication;
import de.evveza.Log;
import de.evveza.Warning;

/**
 * PagerTabStrip that can additionally draw a page indicator showing which page is selected.
 */
public class AlertsProPagerTabStrip extends PagerTabStrip {

	private boolean pageIndicator = false;
	private int currentSelected = -1;
	private int childCount = 0;
	private Paint paint;
	/**
	 * Multiplier from dp to pixels. In the layout editor it stays 1 instead of reading the
	 * application's static value.
	 */
	private float dpiScale = 1;
	private Context context;

	public AlertsProPagerTabStrip(Context context) {
		super(context);
		this.context = context;
		paint = new Paint();
		dpiScale = AlertsProApplication.sDpiscale;
	}

	public AlertsProPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		if (isInEditMode()) {
			dpiScale = 1;
		} else {
			dpiScale = AlertsProApplication.sDpiscale;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (pageIndicator && currentSelected >= 0 && paint != null && childCount > 1) {
			canvas.save();

			paint.setAntiAlias(true);

			// Each page slot is (radius + margin) * 2 wide, which is 10 px at scale 1. The dot
			// centres sit radius + dpiScale below the top.
			float margin = (3.f * dpiScale);
			float radius = (2.f * dpiScale);
			float y = radius + dpiScale;

			// left start of the indicator, centered horizontally
			float x;
			// Both branches put half the total row width left of the centre. At width 400 and
			// scale 1, four pages start at 200 - 2*10 = 180, and three pages start at 200 - (10 +
			// 5) = 185.
			if (childCount % 2 == 0) {
				x = getWidth() / 2 - (childCount / 2) * ((radius + margin) * 2.f);
			} else {
				x = getWidth() / 2 - ((childCount - 1) / 2 * ((radius + margin) * 2.f) + (margin + radius));
			}
			paint.setColor(ContextCompat.getColor(context, R.color.light));
			canvas.drawLine(x, y, x + (radius + margin) * 2.f * childCount, y, paint);
			paint.setColor(ContextCompat.getColor(context, R.color.blue_dark));

			// Centre of the selected slot: for page 1 of three, 20 + 185 - 5 = 200. This outer
			// circle of radius 5 px is overdrawn by a 3 px circle below, leaving a 2 px dark ring.
			canvas.drawCircle((radius + margin) * 2.f * (currentSelected + 1) + x - (radius + margin), y, radius + margin, paint);
			paint.setColor(this.getTabIndicatorColor());

			canvas.drawCircle((radius + margin) * 2.f * (currentSelected + 1) + x - (radius + margin), y, dpiScale + radius, paint);
			canvas.restore();
		}
	}

	/**
	 * Sets the color of the PagerTabStrip indicator, depending on the selected warnlevel.
	 * 
	 * @param level
	 *            : Selected warnlevel.
	 */
	public void setPagerTabStripColor(Warning.WarnLevel level)
	{
		// A missing color resource is logged, and the previous indicator color stays.
		try {
			int colorId = Warning.getWarnColorID(level);
			setTabIndicatorColor(this.getResources().getColor(colorId));
		} catch (Resources.NotFoundException e) {
			Log.e("AlertsProPagerTabStrip", e + " in setPagerTabStripColor(Warning.WarnLevel)");
		}
	}

	public void setPageIndicator(boolean value) {
		pageIndicator = value;
	}

	public void setCurrentSelected(int currentSelected) {
		this.currentSelected = currentSelected;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

}
