/*
 * Puts the pager's touch handling behind a flag, leaving page changes made in code untouched.
 */
package com.zenvemex.iyc.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; pages can still be changed with setCurrentItem.
 */
public class SwipeableIfNeedViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public SwipeableIfNeedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, super is never called, so the pager neither scrolls nor consumes the
		// event.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here leaves touches to the page's own views while swiping is off.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
