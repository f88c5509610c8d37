/*
 * Stand-in for Google Play services Maps v2 CameraUpdateFactory: camera updates for the stand-in
 * map. A bounds update centres the camera on the bounds and picks the zoom at which they fit the
 * map view less the padding, as the real map does (so it also needs a laid-out map view).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newLatLng(final LatLng latLng)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map, CameraPosition current)
			{
				return new CameraPosition(latLng, current.zoom, current.tilt);
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map, CameraPosition current)
			{
				return new CameraPosition(latLng, zoom, current.tilt);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map, CameraPosition current)
			{
				return cameraPosition;
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding)
	{
		return new CameraUpdate()
		{
			@Override
			CameraPosition apply(GoogleMap map, CameraPosition current)
			{
				return map.positionShowing(bounds, padding);
			}
		};
	}
}
