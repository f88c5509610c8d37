/*
 * Stand-in for Google Play services Maps v2 Polygon: a polygon on the stand-in map, with its points,
 * colours and whether it is shown.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon
{
	private final List<LatLng> points;
	private final int strokeColor;
	private final int fillColor;
	private boolean visible = true;

	/**
	 * Made by GoogleMap.addPolygon.
	 */
	public Polygon(PolygonOptions options)
	{
		points = new ArrayList<LatLng>(options.points);
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public int getStrokeColor()
	{
		return strokeColor;
	}

	public int getFillColor()
	{
		return fillColor;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isVisible()
	{
		return visible;
	}
}
