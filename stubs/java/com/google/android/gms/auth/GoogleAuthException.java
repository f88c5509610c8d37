/*
 * Stand-in for Google Play services GoogleAuthException: the stand-in GoogleAuthUtil could not give
 * a token (e.g. the account is not on the device).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
