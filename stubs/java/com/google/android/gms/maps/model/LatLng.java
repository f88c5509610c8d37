/*
 * Stand-in for Google Play services Maps v2 LatLng: an immutable latitude/longitude pair in degrees,
 * Parcelable so it travels in Intents and Bundles.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLng implements Parcelable
{
	public final double latitude;
	public final double longitude;

	/**
	 * As the real class: the latitude is clamped to [-90, 90] and the longitude wrapped into [-180, 180).
	 */
	public LatLng(double latitude, double longitude)
	{
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		if (-180.0 <= longitude && longitude < 180.0)
		{
			this.longitude = longitude;
		}
		else
		{
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Parcelable.Creator<LatLng> CREATOR = new Parcelable.Creator<LatLng>()
	{
		@Override
		public LatLng createFromParcel(Parcel source)
		{
			return new LatLng(source.readDouble(), source.readDouble());
		}

		@Override
		public LatLng[] newArray(int size)
		{
			return new LatLng[size];
		}
	};
}
