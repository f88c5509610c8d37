/*
 * Stand-in for the Facebook SDK 3.x Session: a Facebook login made on the device. Opening it (the
 * LoginButton does, through openActiveSession) goes OPENING then OPENED with an access token
 * "facebook-<id of the stand-in user>" (see Request.setMe); no Facebook screen or server is involved.
 * State changes reach the session's own callbacks and, while it is the active session, the callbacks
 * of resumed UiLifecycleHelpers, posted to the main thread as the SDK does.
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

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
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
	 * Opens the active session (a new one if there is none or it is closed) for the given read
	 * permissions and makes it active. callback, if not null, hears this session's state changes.
	 */
	public static Session openActiveSession(Context context, boolean allowLoginUI, List<String> permissions, StatusCallback callback)
	{
		Session session = activeSession;
		if (session == null || session.isClosed())
		{
			session = new Session(context);
			setActiveSession(session);
		}
		if (callback != null)
		{
			session.addCallback(callback);
		}
		if (!session.isOpened())
		{
			session.open(permissions);
		}
		return session;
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

	public void addCallback(StatusCallback callback)
	{
		if (!callbacks.contains(callback))
		{
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback)
	{
		callbacks.remove(callback);
	}

	public final SessionState getState()
	{
		return state;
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
	 * Opens with the token made on the device; a token kept from before (restore) is used again.
	 */
	void open(final List<String> permissions)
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
				if (accessToken == null)
				{
					accessToken = "facebook-" + Request.meId();
				}
				Session.this.permissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
				changeState(SessionState.OPENED);
			}
		});
	}

	/**
	 * A created session holding a token kept from before it was destroyed; UiLifecycleHelper opens it.
	 */
	static Session restore(Context context, String accessToken, List<String> permissions)
	{
		Session session = new Session(context);
		session.accessToken = accessToken;
		session.permissions = permissions;
		return session;
	}

	private void changeState(final SessionState newState)
	{
		state = newState;
		final List<StatusCallback> listeners = new ArrayList<StatusCallback>(callbacks);
		if (this == activeSession)
		{
			for (StatusCallback callback : activeSessionCallbacks)
			{
				if (!listeners.contains(callback))
				{
					listeners.add(callback);
				}
			}
		}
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
