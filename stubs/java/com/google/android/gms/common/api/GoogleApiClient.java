/*
 * Stand-in for Google Play services GoogleApiClient (sign-in): connect() succeeds when the app has a
 * default Google account that is still on the device (AccountManager, type "com.google"); otherwise
 * it fails with SIGN_IN_REQUIRED and a resolution that opens the stand-in AccountChooserActivity,
 * where the user picks the default account. The outcome is posted to the main thread, as the real
 * client reports it later.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			failedListeners.add(listener);
			return this;
		}

		/**
		 * The stand-in serves every API it has (Plus) to every client.
		 */
		public Builder addApi(Api api)
		{
			return this;
		}

		/**
		 * The stand-in grants every scope: its tokens carry no scope.
		 */
		public Builder addScope(Scope scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private static final String PREFS = "com.google.android.gms.stand_in";
	private static final String KEY_DEFAULT_ACCOUNT = "default_account";

	private final Context context;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connecting;
	private volatile boolean connected;
	private volatile String accountName;

	private GoogleApiClient(Builder builder)
	{
		context = builder.context.getApplicationContext();
		connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	public void connect()
	{
		if (connected || connecting)
		{
			return;
		}
		connecting = true;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!connecting)
				{
					return;
				}
				connecting = false;
				String account = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEFAULT_ACCOUNT, null);
				if (account != null && isOnDevice(context, account))
				{
					accountName = account;
					connected = true;
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks))
					{
						callbacks.onConnected(null);
					}
				}
				else
				{
					Intent chooser = new Intent(context, AccountChooserActivity.class);
					PendingIntent resolution = PendingIntent.getActivity(context, 0, chooser,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution);
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
					{
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public void disconnect()
	{
		connecting = false;
		connected = false;
		accountName = null;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	/**
	 * Stand-in: what Plus.AccountApi.getAccountName reads. As the real call, it needs a connection.
	 */
	public String getAccountName()
	{
		if (!connected)
		{
			throw new IllegalStateException("The client is not connected.");
		}
		return accountName;
	}

	/**
	 * Stand-in: what Plus.AccountApi.clearDefaultAccount does; the next connect asks for an account.
	 */
	public void clearDefaultAccount()
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_DEFAULT_ACCOUNT).apply();
	}

	static void setDefaultAccount(Context context, String accountName)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEFAULT_ACCOUNT, accountName).apply();
	}

	static boolean isOnDevice(Context context, String accountName)
	{
		for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE))
		{
			if (account.name.equals(accountName))
			{
				return true;
			}
		}
		return false;
	}
}
