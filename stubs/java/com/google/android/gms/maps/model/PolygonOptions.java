/*
 * Stand-in for Google Play services Maps v2 PolygonOptions: the outline and colours of a polygon
 * for GoogleMap.addPolygon.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();
	int strokeColor = 0xff000000;
	int fillColor = 0;

	public PolygonOptions addAll(Iterable<LatLng> points)
	{
		for (LatLng point : points)
		{
			this.points.add(point);
		}
		return this;
	}

	public PolygonOptions strokeColor(int color)
	{
		strokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color)
	{
		fillColor = color;
		return this;
	}
}
