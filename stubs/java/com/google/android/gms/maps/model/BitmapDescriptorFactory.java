/*
 * Stand-in for Google Play services Maps v2 BitmapDescriptorFactory: makes marker images from a
 * Bitmap or a drawable resource (the stand-in map does not draw them, see BitmapDescriptor).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromResource(int resourceId)
	{
		return new BitmapDescriptor();
	}
}
