/*
 * Takes over ACTION_DOWN when it lands on a row's grabber, snapshots that row into a bitmap and
 * claims the gesture. onTouchEvent then tracks the finger, and dispatchDraw paints the snapshot at
 * the finger's offset. On lift, a sideways travel of more than half the width calls the remove
 * listener; otherwise the row under the finger is passed with the start position to the drop
 * listener. The view only reports; the listeners must change the adapter's data.
 */
package de.evveza.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are moved by dragging their grabber view: a picture of the row follows the
 * finger, and the row is dropped on the row where the finger is lifted. A row dragged sideways by
 * more than half the list's width is removed instead.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	/**
	 * With NO_ID, findViewById returns null, so no drag starts until setGrabber is called.
	 */
	private int grabberId = View.NO_ID;
	/**
	 * INVALID_POSITION means no drag is active; onTouchEvent then leaves the event to ListView.
	 */
	private int dragPosition = INVALID_POSITION;
	private Bitmap dragImage;
	/**
	 * startX is x at touch-down, offsetY is how far below the row's top the touch landed, and x, y
	 * hold the latest finger position.
	 */
	private int startX, offsetY, x, y;

	public TouchListView(Context context) {
		super(context);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * Dragging starts only on the view with this id inside a row.
	 */
	public void setGrabber(int viewId) {
		grabberId = viewId;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean startDrag(int touchX, int touchY) {
		int position = pointToPosition(touchX, touchY);
		if (position == INVALID_POSITION) {
			return false;
		}
		// Children hold only the visible rows, so the adapter position is shifted by the first
		// visible position to get the child index.
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = row.findViewById(grabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE || row.getWidth() == 0 || row.getHeight() == 0) {
			return false;
		}
		Rect hit = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		// Converts the grabber's bounds into list coordinates so they can be compared with the
		// touch point.
		offsetDescendantRectToMyCoords(grabber, hit);
		if (!hit.contains(touchX, touchY)) {
			return false;
		}
		dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragImage));
		dragPosition = position;
		startX = x = touchX;
		y = touchY;
		offsetY = touchY - row.getTop();
		// Keeps parent views from taking over the gesture while the row is dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		x = (int) ev.getX();
		y = (int) ev.getY();
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragPosition;
			// The drag state is cleared before any listener runs, so a listener that changes the
			// data sees no active drag.
			dragPosition = INVALID_POSITION;
			dragImage = null;
			invalidate();
			if (action == MotionEvent.ACTION_CANCEL) {
				return true;
			}
			// Example: with a width of 1080 the limit is 540, so a finger that ends 600 px left or
			// right of where it started removes the row.
			if (Math.abs(x - startX) > getWidth() / 2) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else {
				// Samples the list's horizontal centre at the finger's height, so a sideways drift
				// still finds the row below.
				int to = pointToPosition(getWidth() / 2, y);
				if (to == INVALID_POSITION) {
					// Above the first row the drop goes to the first visible row; below the last
					// row or on a gap it goes to the last visible row.
					to = getChildCount() > 0 && y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				if (to != from && to != INVALID_POSITION && dropListener != null) {
					dropListener.drop(from, to);
				}
			}
		} else {
			// Redraws so the snapshot follows the finger on every move.
			invalidate();
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragImage != null) {
			// Example: a row whose top is at 300 touched at y 320 gives offsetY 20; with the
			// finger at 500 the image top is drawn at 480, keeping the grab point under the
			// finger.
			canvas.drawBitmap(dragImage, x - startX, y - offsetY, null);
		}
	}
}
