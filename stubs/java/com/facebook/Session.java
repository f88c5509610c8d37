/*
 * Stand-in for the Facebook SDK 3.x Session: a Facebook login made on the device. Opening it (the
 * LoginButton does, through openActiveSession) goes OPENING then OPENED with an access token
 * "facebook-<id of the stand-in user>" (see Request.setMe); no Facebook screen or server is involved.
 * State changes of the active session reach the callbacks of resumed UiLifecycleHelpers, posted to
 * the main thread as the SDK does.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static Session activeSession;
	/** Callbacks of resumed UiLifecycleHelpers: they hear the active session, whichever it is. */
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = Collections.emptyList();

	public Session(Context context)
	{
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	/**
	 * Stand-in: what a LoginButton click does. Opens the active session (a new one if there is none
	 * or it is closed) for the given read permissions.
	 */
	public static void openActiveSession(Context context, List<String> permissions)
	{
		if (activeSession == null || activeSession.isClosed())
		{
			activeSession = new Session(context);
		}
		if (!activeSession.isOpened())
		{
			activeSession.open(permissions);
		}
	}

	static void addActiveSessionCallback(StatusCallback callback)
	{
		if (!activeSessionCallbacks.contains(callback))
		{
			activeSessionCallbacks.add(callback);
		}
	}

	static void removeActiveSessionCallback(StatusCallback callback)
	{
		activeSessionCallbacks.remove(callback);
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED;
	}

	public boolean isClosed()
	{
		return state == SessionState.CLOSED;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public List<String> getPermissions()
	{
		return permissions;
	}

	public void closeAndClearTokenInformation()
	{
		accessToken = null;
		permissions = Collections.emptyList();
		changeState(SessionState.CLOSED);
	}

	/**
	 * Opens with a token made on the device.
	 */
	private void open(final List<String> permissions)
	{
		changeState(SessionState.OPENING);
		// Opened after the OPENING callbacks have run, as the real login answers later.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (state != SessionState.OPENING)
				{
					return;
				}
				accessToken = "facebook-" + Request.meId();
				Session.this.permissions = new ArrayList<String>(permissions);
				changeState(SessionState.OPENED);
			}
		});
	}

	/**
	 * The active session's changes reach the callbacks of resumed UiLifecycleHelpers.
	 */
	private void changeState(final SessionState newState)
	{
		state = newState;
		if (this != activeSession)
		{
			return;
		}
		final List<StatusCallback> listeners = new ArrayList<StatusCallback>(activeSessionCallbacks);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (StatusCallback callback : listeners)
				{
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
