/*
 * Stand-in for Google Play services Maps v2 LatLngBounds: a latitude/longitude box given by its
 * south-west and north-east corners, and a Builder that computes the smallest box around the points
 * it is given.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		if (northeast.latitude < southwest.latitude)
		{
			throw new IllegalArgumentException("the south-west corner lies north of the north-east corner (" + southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * A box whose west edge lies east of its east edge crosses the 180th meridian.
	 */
	public boolean contains(LatLng point)
	{
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
		{
			return false;
		}
		if (southwest.longitude <= northeast.longitude)
		{
			return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
		}
		return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
	}

	public static final class Builder
	{
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point)
		{
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/**
		 * As the real builder, it throws when no point was included.
		 */
		public LatLngBounds build()
		{
			if (south > north)
			{
				throw new IllegalStateException("no point was included");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
