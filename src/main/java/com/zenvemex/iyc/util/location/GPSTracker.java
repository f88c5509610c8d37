package com.zenvemex.iyc.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Gives the device location from the platform LocationManager: the newest last known fix of the
 * enabled providers. When there is none yet, one single update is asked for, so a later call can
 * find a fix; no listener stays registered after that update.
 */
public class GPSTracker
{
	private final LocationManager locationManager;

	private final LocationListener singleUpdateListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// The fix is kept by the LocationManager as the provider's last known location.
		}
	};

	public GPSTracker(Context context)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (canGetLocation() && getLocation() == null)
		{
			for (String provider : locationManager.getProviders(true))
			{
				try
				{
					locationManager.requestSingleUpdate(provider, singleUpdateListener, Looper.getMainLooper());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * False when neither the GPS nor the network provider is enabled.
	 */
	public boolean canGetLocation()
	{
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Null when no enabled provider has a fix or the location permission is missing.
	 */
	public Location getLocation()
	{
		Location best = null;
		for (String provider : locationManager.getProviders(true))
		{
			try
			{
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
				{
					best = location;
				}
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		}
		return best;
	}
}
