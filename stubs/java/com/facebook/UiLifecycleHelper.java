/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper: follows the activity's lifecycle for the
 * stand-in Session. It keeps an active session and lets its callback hear the active session while
 * the activity is resumed. The active session lives as long as the app's process, so an activity
 * made again finds it; nothing is kept in the saved state.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if (Session.getActiveSession() == null)
		{
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume()
	{
		Session.addActiveSessionCallback(callback);
	}

	public void onPause()
	{
		Session.removeActiveSessionCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	/**
	 * The stand-in login opens no Facebook screen, so no activity result belongs to it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
