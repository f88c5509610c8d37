/*
 * Stand-in for Google Play services Maps v2 GoogleMap: a plain map with no tiles. It keeps the
 * camera, markers, polygons and listeners in memory and calls the listeners as the real map does:
 * a camera change after moveCamera/animateCamera (and once when the map view is first laid out),
 * onMapLoaded once the map view is laid out, marker and map clicks on a tap. Its view (made by
 * SupportMapFragment / MapFragment) is a light FrameLayout that draws the polygons and markers with
 * a Web Mercator projection of the camera, pans the camera when dragged (scroll gestures on) and
 * turns a tap into clickMarker / clickMap. The my-location layer reads the LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener
	{
		void onMyLocationChange(Location location);
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** Size of the square above a marker's point that a tap hits, in dp. */
	private static final float MARKER_TOUCH_DP = 40f;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
	private MapSurface surface;
	private boolean loaded;
	private OnMapLoadedCallback onMapLoadedCallback;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private boolean myLocationEnabled;
	private Location myLocation;

	private final LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			myLocation = location;
			if (onMyLocationChangeListener != null)
			{
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	GoogleMap(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * The map view a map fragment shows.
	 */
	View createView(Context context)
	{
		surface = new MapSurface(context, this);
		return surface;
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update)
	{
		CameraPosition position = update.apply(this, camera);
		camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt);
		redraw();
		postCameraChange();
	}

	/**
	 * The stand-in has no animation: the camera lands at once and the change is reported as after
	 * moveCamera.
	 */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options)
	{
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		redraw();
		return polygon;
	}

	public void clear()
	{
		markers.clear();
		polygons.clear();
		redraw();
	}

	/**
	 * Stand-in only: the markers now on the map, oldest first.
	 */
	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(markers);
	}

	/**
	 * Called once, after the map view has first been laid out. If that has already happened the
	 * callback is posted at once.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback)
	{
		if (loaded && callback != null)
		{
			onMapLoadedCallback = null;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onMapLoaded();
				}
			});
		}
		else
		{
			onMapLoadedCallback = callback;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		onMapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		onCameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
	{
		onMyLocationChangeListener = listener;
	}

	/**
	 * Turns the my-location layer on: it starts from the newest last known location of the enabled
	 * providers and follows their updates. Without the location permission it gets no fix.
	 */
	public void setMyLocationEnabled(boolean enabled)
	{
		if (enabled == myLocationEnabled)
		{
			return;
		}
		myLocationEnabled = enabled;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			if (enabled)
			{
				for (String provider : manager.getProviders(true))
				{
					Location last = manager.getLastKnownLocation(provider);
					if (last != null && (myLocation == null || last.getTime() > myLocation.getTime()))
					{
						myLocation = last;
					}
					manager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
				}
			}
			else
			{
				manager.removeUpdates(locationListener);
				myLocation = null;
			}
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
	}

	public Location getMyLocation()
	{
		return myLocationEnabled ? myLocation : null;
	}

	/**
	 * Stand-in: what the map view does when a marker is tapped. The OnMarkerClickListener runs
	 * first; when it does not consume the click (or there is none) the camera centres on the marker,
	 * the real map's default.
	 */
	public void clickMarker(Marker marker)
	{
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
		{
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}

	/**
	 * Stand-in: what the map view does when the map is tapped away from any marker at latLng.
	 */
	public void clickMap(LatLng latLng)
	{
		if (onMapClickListener != null)
		{
			onMapClickListener.onMapClick(latLng);
		}
	}

	private void postCameraChange()
	{
		final CameraPosition position = camera;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (onCameraChangeListener != null)
				{
					onCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	private void redraw()
	{
		if (surface != null)
		{
			surface.postInvalidate();
		}
	}

	private void onSurfaceLaidOut()
	{
		if (loaded)
		{
			return;
		}
		loaded = true;
		postCameraChange();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				OnMapLoadedCallback callback = onMapLoadedCallback;
				onMapLoadedCallback = null;
				if (callback != null)
				{
					callback.onMapLoaded();
				}
			}
		});
	}

	/**
	 * The camera that shows bounds as large as fits the map view less padding on every side.
	 */
	CameraPosition positionShowing(LatLngBounds bounds, int padding)
	{
		if (surface == null || surface.getWidth() == 0 || surface.getHeight() == 0)
		{
			throw new IllegalStateException("The map view has no size yet: it has not been laid out.");
		}
		double west = x(bounds.southwest.longitude);
		double east = x(bounds.northeast.longitude);
		if (east < west)
		{
			east += 1;
		}
		double north = y(bounds.northeast.latitude);
		double south = y(bounds.southwest.latitude);
		double width = Math.max(1, surface.getWidth() - 2 * padding);
		double height = Math.max(1, surface.getHeight() - 2 * padding);
		double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
		float zoom = (float) (Math.log(scale / (256.0 * density())) / Math.log(2));
		LatLng target = new LatLng(latitude((north + south) / 2), (west + east) / 2 * 360.0 - 180.0);
		return new CameraPosition(target, zoom, 0);
	}

	// Web Mercator: x and y run from 0 to 1 across the world; the world is 256 dp wide at zoom 0.

	private static double x(double longitude)
	{
		return (longitude + 180.0) / 360.0;
	}

	private static double y(double latitude)
	{
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double latitude(double y)
	{
		return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}

	private float density()
	{
		return context.getResources().getDisplayMetrics().density;
	}

	private double worldSize()
	{
		return 256.0 * density() * Math.pow(2, camera.zoom);
	}

	private PointF toScreen(LatLng latLng)
	{
		double world = worldSize();
		return new PointF((float) (surface.getWidth() / 2.0 + (x(latLng.longitude) - x(camera.target.longitude)) * world),
				(float) (surface.getHeight() / 2.0 + (y(latLng.latitude) - y(camera.target.latitude)) * world));
	}

	private LatLng fromScreen(float px, float py)
	{
		double world = worldSize();
		return new LatLng(latitude(y(camera.target.latitude) + (py - surface.getHeight() / 2.0) / world),
				(x(camera.target.longitude) + (px - surface.getWidth() / 2.0) / world) * 360.0 - 180.0);
	}

	private void tap(float px, float py)
	{
		float box = MARKER_TOUCH_DP * density();
		for (int i = markers.size() - 1; i >= 0; i--)
		{
			Marker marker = markers.get(i);
			PointF point = toScreen(marker.getPosition());
			if (Math.abs(px - point.x) <= box / 2 && py <= point.y && py >= point.y - box)
			{
				clickMarker(marker);
				return;
			}
		}
		clickMap(fromScreen(px, py));
	}

	private void scrollBy(float dx, float dy)
	{
		LatLng target = fromScreen(surface.getWidth() / 2f + dx, surface.getHeight() / 2f + dy);
		camera = new CameraPosition(target, camera.zoom, camera.tilt);
		redraw();
	}

	private static final class MapSurface extends FrameLayout
	{
		private final GoogleMap map;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int touchSlop;
		private float downX, downY, lastX, lastY;
		private boolean dragging;

		MapSurface(Context context, GoogleMap map)
		{
			super(context);
			this.map = map;
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			setBackgroundColor(0xffe9e5dc);
			setWillNotDraw(false);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			if (getWidth() > 0 && getHeight() > 0)
			{
				map.onSurfaceLaidOut();
			}
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			float density = map.density();
			for (Polygon polygon : map.polygons)
			{
				if (!polygon.isVisible() || polygon.getPoints().isEmpty())
				{
					continue;
				}
				Path path = new Path();
				for (LatLng latLng : polygon.getPoints())
				{
					PointF point = map.toScreen(latLng);
					if (path.isEmpty())
					{
						path.moveTo(point.x, point.y);
					}
					else
					{
						path.lineTo(point.x, point.y);
					}
				}
				path.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(polygon.getFillColor());
				canvas.drawPath(path, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2 * density);
				paint.setColor(polygon.getStrokeColor());
				canvas.drawPath(path, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xffd32f2f);
			for (Marker marker : map.markers)
			{
				PointF point = map.toScreen(marker.getPosition());
				canvas.drawCircle(point.x, point.y - 8 * density, 6 * density, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop && map.uiSettings.isScrollGesturesEnabled())
				{
					dragging = true;
				}
				if (dragging)
				{
					map.scrollBy(lastX - x, lastY - y);
				}
				lastX = x;
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				if (dragging)
				{
					map.postCameraChange();
				}
				else if (Math.hypot(x - downX, y - downY) <= touchSlop)
				{
					map.tap(x, y);
				}
				break;
			default:
				break;
			}
			return true;
		}
	}
}
