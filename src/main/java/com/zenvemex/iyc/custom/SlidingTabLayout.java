/*
 * Builds one equal-width text tab per pager page and keeps the tabs and the pager in step both
 * ways: a tab click calls setCurrentItem, and a page change calls select. select marks the chosen
 * child selected, stores its index in the strip's selected field and invalidates; the strip's
 * onDraw reads that index to paint a 3 dp underline in the application's button colour under that
 * tab.
 */
package com.zenvemex.iyc.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page title, spread over
 * the width. Tapping a tab shows its page, and the selected page's tab is underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	private final TabStrip tabStrip;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		setHorizontalScrollBarEnabled(false);
		// fillViewport stretches the strip to the scroll view's width, so the weighted tabs share
		// it equally when they fit.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds the tabs from the pager's adapter, so call it after the adapter is set.
	 */
	public void setViewPager(ViewPager pager)
	{
		viewPager = pager;
		tabStrip.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// 12 dp on each side, converted to pixels: at density 2 it is 24 px.
		int padding = dp(12);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(padding, padding, padding, padding);
			final int position = i;
			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives each tab an equal share of the strip's width.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				select(position);
			}
		});
		// Selects the pager's current page right away, since onPageSelected fires only on later
		// changes.
		select(pager.getCurrentItem());
	}

	private void select(int position)
	{
		for (int i = 0; i < tabStrip.getChildCount(); i++)
		{
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		tabStrip.selected = position;
		tabStrip.invalidate();
		// getChildAt returns null for an index outside the tabs, e.g. a pager with no pages, and
		// then the scroll is skipped.
		View tab = tabStrip.getChildAt(position);
		if (tab != null)
		{
			smoothScrollTo(tab.getLeft(), 0);
		}
	}

	private int dp(int value)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private class TabStrip extends LinearLayout
	{
		private final Paint indicatorPaint = new Paint();
		int selected;

		TabStrip(Context context)
		{
			super(context);
			setOrientation(HORIZONTAL);
			// LinearLayout skips onDraw by default; this turns it back on so the underline is
			// painted.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			View tab = getChildAt(selected);
			if (tab != null)
			{
				indicatorPaint.setColor(ApplicationController.getApplication().getButtonColor());
				canvas.drawRect(tab.getLeft(), getHeight() - dp(3), tab.getRight(), getHeight(), indicatorPaint);
			}
		}
	}
}
