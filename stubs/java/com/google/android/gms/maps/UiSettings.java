/*
 * Stand-in for Google Play services Maps v2 UiSettings: the stand-in map's control and gesture
 * switches. Of the gestures, the stand-in map view acts on scrolling (dragging pans the camera).
 */
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean scrollGesturesEnabled = true;
	private boolean zoomGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings()
	{
	}

	public void setAllGesturesEnabled(boolean enabled)
	{
		scrollGesturesEnabled = enabled;
		zoomGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled)
	{
		scrollGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled)
	{
		zoomGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled)
	{
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		myLocationButtonEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled()
	{
		return scrollGesturesEnabled;
	}

	public boolean isZoomGesturesEnabled()
	{
		return zoomGesturesEnabled;
	}

	public boolean isZoomControlsEnabled()
	{
		return zoomControlsEnabled;
	}

	public boolean isCompassEnabled()
	{
		return compassEnabled;
	}

	public boolean isMyLocationButtonEnabled()
	{
		return myLocationButtonEnabled;
	}
}
