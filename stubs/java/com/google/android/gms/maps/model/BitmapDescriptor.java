/*
 * Stand-in for Google Play services Maps v2 BitmapDescriptor: the image of a marker, kept as a
 * Bitmap or as a drawable resource id. The stand-in map draws no markers, so it is only carried.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
	final Bitmap bitmap;
	final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId)
	{
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
