/*
 * Stand-in for Google Play services Maps v2 UiSettings: the stand-in map's control and gesture
 * switches. The stand-in map view has no zoom gestures, zoom controls, compass or my-location
 * button, so of these switches it acts on scrolling alone (dragging pans the camera).
 */
package com.google.android.gms.maps;

public final class UiSettings
{
	private boolean scrollGesturesEnabled = true;

	UiSettings()
	{
	}

	public void setAllGesturesEnabled(boolean enabled)
	{
		scrollGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled)
	{
		scrollGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled)
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
	}

	public void setCompassEnabled(boolean enabled)
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}

	boolean isScrollGesturesEnabled()
	{
		return scrollGesturesEnabled;
	}
}
