/*
 * Stand-in for Google Play services UserRecoverableAuthException: a token needs the user's action
 * first, through the screen its Intent opens. The stand-in GoogleAuthUtil grants consent itself and
 * so never throws it; the type is here for the callers that catch it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		this.intent = intent;
	}

	public Intent getIntent()
	{
		return intent == null ? null : new Intent(intent);
	}
}
