package com.zenvemex.iyc.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touch events an activity hands to it and reports swipes and double taps to its
 * listener. It only observes: the events are never consumed or changed, so the activity still
 * dispatches them as usual.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener
{
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	private int swipeMinDistance;
	private int swipeMaxDistance;
	private int swipeMinVelocity;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener)
	{
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return detector.onTouchEvent(event);
	}

	public void setSwipeMinDistance(int distance)
	{
		this.swipeMinDistance = distance;
	}

	public void setSwipeMaxDistance(int distance)
	{
		this.swipeMaxDistance = distance;
	}

	public void setSwipeMinVelocity(int velocity)
	{
		this.swipeMinVelocity = velocity;
	}

	/**
	 * A fling counts as a swipe along the axis it moved most on, when that movement lies between the
	 * minimum and maximum distance and is fast enough. Left means the finger moved to the left.
	 */
	@Override
	public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
	{
		if (start == null || end == null)
		{
			return false;
		}
		float deltaX = end.getX() - start.getX();
		float deltaY = end.getY() - start.getY();

		if (Math.abs(deltaX) >= Math.abs(deltaY))
		{
			if (isSwipe(Math.abs(deltaX), Math.abs(velocityX)))
			{
				listener.onSwipe(deltaX < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
				return true;
			}
		}
		else if (isSwipe(Math.abs(deltaY), Math.abs(velocityY)))
		{
			listener.onSwipe(deltaY < 0 ? SWIPE_UP : SWIPE_DOWN);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		listener.onDoubleTap();
		return true;
	}

	private boolean isSwipe(float distance, float velocity)
	{
		return distance >= swipeMinDistance && distance <= swipeMaxDistance && velocity >= swipeMinVelocity;
	}

	public static interface SimpleGestureListener
	{
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
