/*
 * Stand-in for Google Play services GoogleAuthUtil: hands out OAuth tokens made on the device for
 * the Google account a stand-in GoogleApiClient signed in with (one of the device's AccountManager
 * accounts of type "com.google"). A token reads "google-<account name in lower case>-<n>", n
 * starting at 1 and going up by one each time the account's token is invalidated, so a stand-in
 * server can accept it and tell whose it is.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** Per account (lower case): how many of its tokens were handed out and invalidated, plus one. */
	private static final Map<String, Integer> generations = new HashMap<String, Integer>();

	private GoogleAuthUtil()
	{
	}

	/**
	 * The stand-in grants every scope, so the token does not depend on it.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		String key = accountName.toLowerCase(Locale.US);
		synchronized (generations)
		{
			Integer generation = generations.get(key);
			if (generation == null)
			{
				generation = 1;
				generations.put(key, generation);
			}
			return token(key, generation);
		}
	}

	/**
	 * Forgets the token, so the next getToken for its account gives a new one.
	 */
	public static void invalidateToken(Context context, String token)
	{
		synchronized (generations)
		{
			for (Map.Entry<String, Integer> entry : generations.entrySet())
			{
				if (token(entry.getKey(), entry.getValue()).equals(token))
				{
					entry.setValue(entry.getValue() + 1);
				}
			}
		}
	}

	private static String token(String account, int generation)
	{
		return "google-" + account + "-" + generation;
	}
}
