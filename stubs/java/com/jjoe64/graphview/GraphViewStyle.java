/*
 * Stand-in for GraphView 3.x's GraphViewStyle (the modified copy the app was written against):
 * the colours of the horizontal grid lines and of the vertical ones at the labels.
 */
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {

	int gridColor = Color.DKGRAY;
	int verticalGridColor = Color.LTGRAY;

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setVerticalGridColor(int color) {
		verticalGridColor = color;
	}
}
