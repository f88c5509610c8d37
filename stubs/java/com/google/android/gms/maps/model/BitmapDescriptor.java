/*
 * Stand-in for Google Play services Maps v2 BitmapDescriptor: the image of a marker. The stand-in
 * map draws every marker as the same dot, so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	BitmapDescriptor()
	{
	}
}
