/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper: follows the activity's lifecycle for the
 * stand-in Session. It keeps an active session, lets its callback hear the active session while the
 * activity is resumed, and keeps an open session's token across the activity being recreated.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UiLifecycleHelper
{
	private static final String KEY_TOKEN = "com.facebook.stand_in.access_token";
	private static final String KEY_PERMISSIONS = "com.facebook.stand_in.permissions";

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
			Session session = null;
			if (savedInstanceState != null && savedInstanceState.getString(KEY_TOKEN) != null)
			{
				session = Session.restore(activity, savedInstanceState.getString(KEY_TOKEN), savedInstanceState.getStringArrayList(KEY_PERMISSIONS));
			}
			Session.setActiveSession(session != null ? session : new Session(activity));
		}
	}

	/**
	 * A session restored with a token is opened again here, which its callbacks hear as OPENED.
	 */
	public void onResume()
	{
		if (callback != null)
		{
			Session.addActiveSessionCallback(callback);
		}
		Session session = Session.getActiveSession();
		if (session != null && session.getState() == SessionState.CREATED && session.getAccessToken() != null)
		{
			session.open(session.getPermissions());
		}
	}

	public void onPause()
	{
		if (callback != null)
		{
			Session.removeActiveSessionCallback(callback);
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			outState.putString(KEY_TOKEN, session.getAccessToken());
			outState.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.getPermissions()));
		}
	}

	/**
	 * The stand-in login opens no Facebook screen, so no activity result belongs to it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
