/*
 * Stand-in for Google Play services Maps v2 CameraUpdate: a change of the stand-in map's camera,
 * made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate
{
	CameraUpdate()
	{
	}

	/**
	 * The camera position this update leads to from the current one.
	 */
	abstract CameraPosition apply(GoogleMap map, CameraPosition current);
}
