/*
 * Stand-in for GraphView 3.x's LineGraphView (the modified copy the app was written against):
 * draws each series as a line in its colour and thickness, optionally with a dot at each data
 * point, and the series' icon at its first point.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class LineGraphView extends GraphView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawDataPoints;

	public LineGraphView(Context context, String title) {
		super(context, title);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setDrawDataPoints(boolean drawDataPoints) {
		this.drawDataPoints = drawDataPoints;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewSeries s) {
		GraphViewSeries.GraphViewSeriesStyle style = s.style;
		float width = style.thickness * getDensity();
		paint.setColor(style.color);
		paint.setStrokeWidth(width);
		for (int i = 0; i < s.values.length; i++) {
			float x = toScreenX(s.values[i].valueX);
			float y = toScreenY(s.values[i].valueY);
			if (i > 0) {
				canvas.drawLine(toScreenX(s.values[i - 1].valueX), toScreenY(s.values[i - 1].valueY), x, y, paint);
			}
			if (drawDataPoints) {
				canvas.drawCircle(x, y, width, paint);
			}
		}
		if (style.iconID != 0 && s.values.length > 0) {
			Drawable icon = style.resources.getDrawable(style.iconID, null);
			int size = (int) Math.min(getRowHeight() * 0.8f, 24 * getDensity());
			int left = (int) toScreenX(s.values[0].valueX);
			int top = (int) (toScreenY(s.values[0].valueY) - size / 2);
			icon.setBounds(left, top, left + size, top + size);
			icon.draw(canvas);
		}
	}
}
