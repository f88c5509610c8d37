/*
 * Stand-in for ActionBar-PullToRefresh Options: how far a pull must go (a fraction of the layout's
 * height) and after how many milliseconds of refreshing the header shrinks to its progress bar.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options
{
	final float scrollDistance;
	final int minimizeDelay;

	private Options(float scrollDistance, int minimizeDelay)
	{
		this.scrollDistance = scrollDistance;
		this.minimizeDelay = minimizeDelay;
	}

	public static Builder create()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private float scrollDistance = 0.5f;
		private int minimizeDelay = -1;

		public Builder scrollDistance(float scrollDistance)
		{
			this.scrollDistance = scrollDistance;
			return this;
		}

		public Builder minimize(int delay)
		{
			minimizeDelay = delay;
			return this;
		}

		public Options build()
		{
			return new Options(scrollDistance, minimizeDelay);
		}
	}
}
