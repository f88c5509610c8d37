/*
 * Stand-in for ActionBar-PullToRefresh's AppCompat PullToRefreshLayout (XML tag
 * uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout): the same layout as
 * the library one, whose header the stand-in draws inside the layout rather than over the action bar.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;

public class PullToRefreshLayout extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
{
	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
