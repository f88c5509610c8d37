/*
 * Stand-in for Google Play services Api: an API added to a stand-in GoogleApiClient (which serves
 * every API it has to every client, so it needs nothing from it).
 */
package com.google.android.gms.common.api;

public final class Api
{
}
