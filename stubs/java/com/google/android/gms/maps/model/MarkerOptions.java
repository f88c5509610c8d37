/*
 * Stand-in for Google Play services Maps v2 MarkerOptions: what GoogleMap.addMarker puts on the
 * stand-in map (position and title; the icon is not drawn, see BitmapDescriptor).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		return this;
	}
}
