/*
 * Passes each touch event to a GestureDetector and calls the onSwipeRight() hook when a fling goes
 * mostly sideways and to the right. The fling must travel more than 100 pixels and move faster
 * than 100 pixels per second. Subclasses override the empty hook to act on the swipe.
 */
package com.syrirex.android.metroplanner.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects a fling to the right, longer and faster than the thresholds, and calls onSwipeRight().
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final int SWIPE_DISTANCE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector mGestureDetector;

	public OnSwipeTouchListener(Context ctx) {
		mGestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on the down event marks it as consumed, so the view keeps
				// receiving the move and up events that make up a fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// With no starting event, no distance can be measured, so the fling is not
				// handled.
				if (e1 == null) return false;
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				// Mostly horizontal, to the right, far and fast enough.
				if (Math.abs(diffX) > Math.abs(diffY) && diffX > SWIPE_DISTANCE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					onSwipeRight();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Does nothing by default, so an accepted swipe is still reported as handled even when no
	 * subclass acts on it.
	 */
	public void onSwipeRight() {
	}
}
