/*
 * Stand-in for GraphView 3.x's GraphViewSeries (the modified copy the app was written against):
 * the data points of one line with its style.
 */
package com.jjoe64.graphview;

import android.content.res.Resources;
import android.graphics.Color;

public class GraphViewSeries {

	final String description;
	final GraphViewSeriesStyle style;
	final GraphView.GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values;
	}

	/**
	 * Colour, thickness in dp, and an optional icon drawn at the line's first point.
	 */
	public static class GraphViewSeriesStyle {

		final Resources resources;
		int color = Color.BLUE;
		int thickness = 3;
		int iconID;

		public GraphViewSeriesStyle(Resources resources) {
			this.resources = resources;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public void setIconID(int iconID) {
			this.iconID = iconID;
		}

		public void setThickness(int thickness) {
			this.thickness = thickness;
		}
	}
}
