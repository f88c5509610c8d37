package com.zenvemex.iyc.service;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenvemex.iyc.ApplicationController;

import java.util.List;
import java.util.Locale;

/**
 * Address lookups for picking a request location, on the platform Geocoder. Lookups run in the
 * background and answer on the main thread.
 */
public class LocationService
{
	private static final int MAX_RESULTS = 5;

	public interface LocationCompletionHandler
	{
		void call(boolean success, Address address);
	}

	/**
	 * Even-odd test of a point against a polygon given as n vertices, x holding the latitudes and y
	 * the longitudes. With no vertices (the perimeter did not load) every point is accepted, so the
	 * location can still be picked.
	 */
	public static boolean pointInPolygon(int n, double[] x, double[] y, double testX, double testY)
	{
		if (n == 0)
		{
			return true;
		}
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			if ((y[i] > testY) != (y[j] > testY)
					&& testX < (x[j] - x[i]) * (testY - y[i]) / (y[j] - y[i]) + x[i])
			{
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Reverse geocodes latLng. Success carries the first address found inside the perimeter (or,
	 * without a perimeter, inside bounds when given); an address without coordinates gets latLng's.
	 * No such address, or no geocoder, gives call(false, null).
	 */
	public static void getLocation(final LatLng latLng, final LatLngBounds bounds, final int n, final double[] x,
			final double[] y, final LocationCompletionHandler handler)
	{
		new AsyncTask<Void, Void, Address>()
		{
			@Override
			protected Address doInBackground(Void... params)
			{
				try
				{
					List<Address> addresses = new Geocoder(ApplicationController.getApplication(), Locale.getDefault())
							.getFromLocation(latLng.latitude, latLng.longitude, MAX_RESULTS);
					if (addresses == null)
					{
						return null;
					}
					for (Address address : addresses)
					{
						if (!address.hasLatitude() || !address.hasLongitude())
						{
							address.setLatitude(latLng.latitude);
							address.setLongitude(latLng.longitude);
						}
						if (address.getMaxAddressLineIndex() != -1
								&& isInside(bounds, n, x, y, address.getLatitude(), address.getLongitude()))
						{
							return address;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Address address)
			{
				handler.call(address != null, address);
			}
		}.execute();
	}

	/**
	 * Geocodes a typed address, within bounds when given. Always answers with success: the first
	 * address found, or an empty Address (latitude 0, no lines) when nothing was found or no geocoder
	 * could be used, which the caller shows as "not found".
	 */
	public static void getLocationByName(final String name, final LatLngBounds bounds, final LocationCompletionHandler handler)
	{
		new AsyncTask<Void, Void, Address>()
		{
			@Override
			protected Address doInBackground(Void... params)
			{
				try
				{
					Geocoder geocoder = new Geocoder(ApplicationController.getApplication(), Locale.getDefault());
					List<Address> addresses;
					if (bounds != null)
					{
						addresses = geocoder.getFromLocationName(name, MAX_RESULTS, bounds.southwest.latitude,
								bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);
					}
					else
					{
						addresses = geocoder.getFromLocationName(name, MAX_RESULTS);
					}
					if (addresses != null)
					{
						for (Address address : addresses)
						{
							if (address.hasLatitude() && address.hasLongitude() && address.getMaxAddressLineIndex() != -1)
							{
								return address;
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Address throws on reading coordinates never set; the caller reads latitude 0.
				Address none = new Address(Locale.getDefault());
				none.setLatitude(0);
				none.setLongitude(0);
				return none;
			}

			@Override
			protected void onPostExecute(Address address)
			{
				handler.call(true, address);
			}
		}.execute();
	}

	private static boolean isInside(LatLngBounds bounds, int n, double[] x, double[] y, double latitude, double longitude)
	{
		if (n > 0)
		{
			return pointInPolygon(n, x, y, latitude, longitude);
		}
		return bounds == null || bounds.contains(new LatLng(latitude, longitude));
	}
}
