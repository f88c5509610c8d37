/*
 * Stand-in for ActionBar-PullToRefresh ActionBarPullToRefresh: the set-up chain that gives a
 * PullToRefreshLayout its options, pullable children and listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Gathers options, the all-children-pullable flag and the listener in a chained wizard, then
 * passes them to the layout in one setUp call; unlike the library, the activity given to from is
 * ignored.
 */
public final class ActionBarPullToRefresh
{
	private ActionBarPullToRefresh()
	{
	}

	public static SetupWizard from(Activity activity)
	{
		return new SetupWizard();
	}

	public static final class SetupWizard
	{
		private Options options = Options.create().build();
		private boolean allChildrenArePullable;
		private OnRefreshListener listener;

		public SetupWizard options(Options options)
		{
			this.options = options;
			return this;
		}

		public SetupWizard allChildrenArePullable()
		{
			allChildrenArePullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener)
		{
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout)
		{
			layout.setUp(options, allChildrenArePullable, listener);
		}
	}
}
