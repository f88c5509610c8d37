/*
 * Stand-in for Google Play services Maps v2 Marker: a marker on the stand-in map, holding the
 * position and title it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
	private final LatLng position;
	private final String title;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options)
	{
		position = options.position;
		title = options.title;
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
