/*
 * Stand-in for GraphView 3.x (com.jjoe64.graphview, the modified copy the app was written
 * against; 3.x is not served). A View that draws its series over the x range 0..size of
 * setViewPort, with a row of horizontal labels spread evenly over that range, a second row of
 * labels each starting one equal share of the range, and a marker with its label at the current
 * time. With horizontal scroll labels one label slot is 20 dp wide and the graph scrolls
 * sideways; without them the whole range fits the width.
 */
package com.jjoe64.graphview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	private static final float SLOT_DP = 20;
	private static final int LABEL_COLOR = Color.GRAY;
	private static final int MARKER_COLOR = 0xFF1E88E5;

	/**
	 * One data point.
	 */
	public static class GraphViewData {

		final double valueX;
		final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	private final List<GraphViewSeries> series = new ArrayList<>();
	private final GraphViewStyle graphViewStyle = new GraphViewStyle();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	private boolean scrollable;
	private boolean horizontalScrollLabels;
	private boolean yAxisHidden;
	private String[] horizontalLabels;
	private String[] additionalHorizontalLabels;
	private float currentTime = Float.NaN;
	private String currentString;
	private double viewportSize = 1;
	private boolean manualYAxis;
	private double manualMaxY;
	private double manualMinY;

	/** The x value at the left edge. */
	private double scrollX;
	private float lastTouchX;

	private float graphTop;
	private float rowHeight;
	private double maxY;

	public GraphView(Context context, String title) {
		super(context);
		setContentDescription(title);
		density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setHorizontalScrollLabels(boolean horizontalScrollLabels) {
		this.horizontalScrollLabels = horizontalScrollLabels;
		invalidate();
	}

	public void hideYAxis(boolean hide) {
		yAxisHidden = hide;
		invalidate();
	}

	public void setHorizontalLabels(String[] labels) {
		horizontalLabels = labels;
		invalidate();
	}

	public void setAdditionalHorizontalLabels(String[] labels) {
		additionalHorizontalLabels = labels;
		invalidate();
	}

	/**
	 * The x value of the current-time marker.
	 */
	public void setCurrentTime(float x) {
		currentTime = x;
		invalidate();
	}

	/**
	 * The label of the current-time marker.
	 */
	public void setCurrentString(String label) {
		currentString = label;
		invalidate();
	}

	/**
	 * The x range is 0..size; the left edge shows start.
	 */
	public void setViewPort(double start, double size) {
		viewportSize = size;
		scrollX = start;
		invalidate();
	}

	public void setManualYAxis(boolean manual) {
		manualYAxis = manual;
		invalidate();
	}

	public void setManualYAxisBounds(double max, double min) {
		manualMaxY = max;
		manualMinY = min;
		invalidate();
	}

	/**
	 * After delayMs, scrolls smoothly so that x is shown one label slot (in pixels at dpiScale)
	 * from the left edge.
	 */
	public void scrollGraphTo(Activity activity, final int x, final float dpiScale, long delayMs) {
		new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				ValueAnimator animator = ValueAnimator.ofFloat((float) scrollX, (float) (x - SLOT_DP * dpiScale / pixelsPerUnit()));
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						scrollX = (Float) animation.getAnimatedValue();
						invalidate();
					}
				});
				animator.start();
			}
		}, delayMs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scrollable) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			scrollX -= (event.getX() - lastTouchX) / pixelsPerUnit();
			invalidate();
		}
		lastTouchX = event.getX();
		return true;
	}

	private double pixelsPerUnit() {
		double fit = (getWidth() > 0 ? getWidth() : 1) / viewportSize;
		if (horizontalScrollLabels && horizontalLabels != null && horizontalLabels.length > 1) {
			return Math.max(fit, SLOT_DP * density * (horizontalLabels.length - 1) / viewportSize);
		}
		return fit;
	}

	/**
	 * The screen x of a data x.
	 */
	protected float toScreenX(double x) {
		return (float) ((x - scrollX) * pixelsPerUnit());
	}

	/**
	 * The screen y of a data y: one row per whole y value, the highest at the top.
	 */
	protected float toScreenY(double y) {
		return (float) (graphTop + (maxY - y + 0.5) * rowHeight);
	}

	/**
	 * The height of one y row in pixels.
	 */
	protected float getRowHeight() {
		return rowHeight;
	}

	protected float getDensity() {
		return density;
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewSeries s);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		double ppu = pixelsPerUnit();
		scrollX = Math.max(0, Math.min(scrollX, viewportSize - getWidth() / ppu));

		float lineHeight = textPaint.getTextSize() * 1.5f;
		graphTop = (currentString != null) ? lineHeight : 0;
		float graphBottom = getHeight() - ((horizontalLabels != null) ? lineHeight : 0) - ((additionalHorizontalLabels != null) ? lineHeight : 0);

		double minY = manualYAxis ? manualMinY : Double.MAX_VALUE;
		maxY = manualYAxis ? manualMaxY : -Double.MAX_VALUE;
		if (!manualYAxis) {
			for (GraphViewSeries s : series) {
				for (GraphViewData d : s.values) {
					minY = Math.min(minY, d.valueY);
					maxY = Math.max(maxY, d.valueY);
				}
			}
		}
		if (minY > maxY) {
			minY = maxY = 0;
		}
		rowHeight = (float) ((graphBottom - graphTop) / (Math.floor(maxY - minY) + 1));

		// rows with their grid lines and, unless hidden, their y values
		linePaint.setStrokeWidth(1);
		linePaint.setColor(graphViewStyle.gridColor);
		textPaint.setColor(LABEL_COLOR);
		textPaint.setTextAlign(Paint.Align.LEFT);
		for (double y = minY; y <= maxY; y++) {
			canvas.drawLine(0, toScreenY(y), getWidth(), toScreenY(y), linePaint);
			if (!yAxisHidden) {
				canvas.drawText(String.valueOf((long) y), 2 * density, toScreenY(y) - 2 * density, textPaint);
			}
		}

		// the time labels with their vertical grid lines, and the second row of labels
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(graphViewStyle.verticalGridColor);
		float baseline = graphBottom + textPaint.getTextSize() * 1.2f;
		if (horizontalLabels != null) {
			for (int i = 0; i < horizontalLabels.length; i++) {
				if (horizontalLabels[i] != null && horizontalLabels[i].length() > 0) {
					float x = toScreenX(horizontalLabels.length > 1 ? i * viewportSize / (horizontalLabels.length - 1) : 0);
					canvas.drawLine(x, graphTop, x, graphBottom, linePaint);
					canvas.drawText(horizontalLabels[i], x, baseline, textPaint);
				}
			}
			baseline += lineHeight;
		}
		if (additionalHorizontalLabels != null) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < additionalHorizontalLabels.length; i++) {
				float x = toScreenX(i * viewportSize / additionalHorizontalLabels.length);
				canvas.drawText(additionalHorizontalLabels[i], x + 2 * density, baseline, textPaint);
			}
		}

		for (GraphViewSeries s : series) {
			drawSeries(canvas, s);
		}

		// the current-time marker and its label
		if (!Float.isNaN(currentTime)) {
			float x = toScreenX(currentTime);
			linePaint.setColor(MARKER_COLOR);
			linePaint.setStrokeWidth(2 * density);
			canvas.drawLine(x, graphTop, x, graphBottom, linePaint);
			if (currentString != null) {
				textPaint.setColor(MARKER_COLOR);
				textPaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(currentString, x, textPaint.getTextSize(), textPaint);
			}
		}
	}
}
