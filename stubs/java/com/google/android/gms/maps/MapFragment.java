/*
 * Stand-in for Google Play services Maps v2 MapFragment (platform fragment): shows the stand-in
 * map's plain view (no tiles) and hands out its GoogleMap, which keeps camera, markers, polygons and
 * listeners in memory.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment
{
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (map == null)
		{
			map = new GoogleMap(inflater.getContext());
		}
		return map.createView(inflater.getContext());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (map != null)
		{
			map.setMyLocationEnabled(false);
		}
	}

	/**
	 * As the real one: null until the fragment's view has been created.
	 */
	public GoogleMap getMap()
	{
		return map;
	}
}
