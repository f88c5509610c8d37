package com.zenvemex.iyc.fragment;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its MapCallback when its map is ready, including a callback set after
 * that moment.
 */
public class CustomSupportMapFragment extends SupportMapFragment {

	public static interface MapCallback {
		void onMapReady(GoogleMap map);
	}

	private MapCallback mapCallback;
	private boolean mapReady;

	public static CustomSupportMapFragment newInstance() {
		return new CustomSupportMapFragment();
	}

	public void setMapCallback(MapCallback mapCallback) {
		this.mapCallback = mapCallback;
		if (mapReady && mapCallback != null) {
			mapCallback.onMapReady(getMap());
		}
	}

	/**
	 * The map exists once the view is created.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mapReady = getMap() != null;
		if (mapReady && mapCallback != null) {
			mapCallback.onMapReady(getMap());
		}
	}
}
