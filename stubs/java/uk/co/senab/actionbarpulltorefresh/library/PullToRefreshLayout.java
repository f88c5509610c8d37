/*
 * Stand-in for ActionBar-PullToRefresh PullToRefreshLayout: a FrameLayout (XML tag
 * uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout) whose pullable children can be
 * pulled down. A pull that starts while the child under the finger is scrolled to its top and goes
 * down by the options' scroll distance (a fraction of this layout's height) starts a refresh and
 * calls the listener's onRefreshStarted(child). While pulling, a bar across the top grows with the
 * pull; while refreshing, a header with a full bar shows over the top, shrinking to the bar after
 * the options' minimize delay. setRefreshComplete ends the refresh; setRefreshing shows or ends it
 * without calling the listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout
{
	private static final int HEADER_COLOR = 0xe6ffffff;
	private static final int BAR_COLOR = 0xff33b5e5;

	private final Paint paint = new Paint();
	private final int touchSlop;
	private Options options;
	private boolean allChildrenArePullable;
	private OnRefreshListener listener;
	private boolean refreshing;
	private boolean minimized;
	private View pulledView;
	private boolean pulling;
	private float downX;
	private float downY;
	private float pullProgress;

	private final Runnable minimize = new Runnable()
	{
		@Override
		public void run()
		{
			minimized = true;
			invalidate();
		}
	};

	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	void setUp(Options options, boolean allChildrenArePullable, OnRefreshListener listener)
	{
		this.options = options;
		this.allChildrenArePullable = allChildrenArePullable;
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing)
	{
		if (refreshing)
		{
			showRefreshing();
		}
		else
		{
			setRefreshComplete();
		}
	}

	public void setRefreshComplete()
	{
		refreshing = false;
		removeCallbacks(minimize);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return track(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		track(event);
		// Taking the whole gesture when no child did lets a pull start on an empty spot too.
		return options != null && allChildrenArePullable && !refreshing;
	}

	/**
	 * Follows a gesture and returns whether it is a pull (this layout then takes it from the child).
	 */
	private boolean track(MotionEvent event)
	{
		if (options == null || !allChildrenArePullable || refreshing || !isEnabled())
		{
			return false;
		}
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			pulledView = childAt(downX, downY);
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			if (!pulling && pulledView != null && dy > touchSlop && dy > Math.abs(event.getX() - downX)
					&& !pulledView.canScrollVertically(-1))
			{
				pulling = true;
			}
			if (pulling)
			{
				pullProgress = Math.max(0, dy) / (getHeight() * options.scrollDistance);
				if (pullProgress >= 1)
				{
					pulling = false;
					pullProgress = 0;
					showRefreshing();
					if (listener != null)
					{
						listener.onRefreshStarted(pulledView);
					}
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			pullProgress = 0;
			invalidate();
			break;
		default:
			break;
		}
		return pulling;
	}

	private View childAt(float x, float y)
	{
		for (int i = getChildCount() - 1; i >= 0; i--)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
			{
				return child;
			}
		}
		return null;
	}

	private void showRefreshing()
	{
		refreshing = true;
		minimized = false;
		removeCallbacks(minimize);
		if (options != null && options.minimizeDelay > 0)
		{
			postDelayed(minimize, options.minimizeDelay);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float bar = 4 * density;
		if (refreshing)
		{
			float header = minimized ? bar : 48 * density;
			if (!minimized)
			{
				paint.setColor(HEADER_COLOR);
				canvas.drawRect(0, 0, getWidth(), header, paint);
			}
			paint.setColor(BAR_COLOR);
			canvas.drawRect(0, header - bar, getWidth(), header, paint);
		}
		else if (pulling && pullProgress > 0)
		{
			paint.setColor(BAR_COLOR);
			canvas.drawRect(0, 0, getWidth() * Math.min(1f, pullProgress), bar, paint);
		}
	}
}
