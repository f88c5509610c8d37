/*
 * Stand-in for Google Play services Maps v2 Marker: a marker on the stand-in map, holding the
 * position, title and icon it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng position;
	private final String title;
	private final BitmapDescriptor icon;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options)
	{
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}
}
