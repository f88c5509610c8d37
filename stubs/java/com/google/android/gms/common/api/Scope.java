/*
 * Stand-in for Google Play services Scope: an OAuth scope asked for by a stand-in GoogleApiClient
 * (which grants every scope, so it needs nothing from it).
 */
package com.google.android.gms.common.api;

public final class Scope
{
}
