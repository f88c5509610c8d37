/*
 * Stand-in for Google Play services GoogleAuthException: no token could be given. The stand-in
 * GoogleAuthUtil always gives one, so the type is here for the callers that catch it.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
