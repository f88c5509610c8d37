/*
 * Shows a list of requests as pins on a Google map, with an optional shaded jurisdiction perimeter
 * and a detail panel for the tapped pin. newInstance copies the list, and onCreateView finds the
 * map, wires its callbacks and builds the perimeter points. When the map finishes loading, or
 * updateMapView supplies a new list, updateViews redraws everything. Each pin's title is its
 * request's position in the list, so a tap turns the title back into a request through
 * getRequestById and shows it in the panel through showRequest. Pin icons are views rendered to
 * bitmaps, and a service icon may come from a data URI or be loaded over the network.
 */
package com.zenvemex.iyc.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.custom.CustomMarker;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RequestsMapFragment extends Fragment {

	/**
	 * Stays null when the map fragment is not found, and updateViews then does nothing.
	 */
	public GoogleMap map;
	private ViewGroup viewGroup;
	private ViewGroup view;
	private ProgressDialog progressDialog;
	/**
	 * Positions in this list are the marker titles, so reordering it between drawing and tapping
	 * makes taps resolve to other requests.
	 */
	public List<Request> requests;
	private Polygon polygon;
	private boolean near;
	private boolean showPerimeter;
	/**
	 * Null until createPerimeter runs and empty when the jurisdiction has no usable points;
	 * updateViews draws the polygon only for a non-empty list.
	 */
	private List<LatLng> polygonLatLngs;
	private CameraPosition last_position;

	private final Location origin_location = new Location("");
	private final Location des_location = new Location("");

	private RelativeLayout background;
	private CircledImageView image_left;
	private ImageView status, service_image;
	private TextView txtTitle, txtAddress;
	private Button commentsCount, flagCount, followCount;

	/**
	 * Rebuilt on every onCreateView and used both for the panel thumbnail and for remote service
	 * icons; RGB_565 has no alpha channel.
	 */
	private DisplayImageOptions optionsThumb;

	/**
	 * Loaded once in onCreate and shared by every showRequest call, which swaps its listener each
	 * time.
	 */
	private Animation fadeOutAnimation;

	public static RequestsMapFragment newInstance(List<Request> _requests, boolean _near, boolean _showPerimeter) {
		RequestsMapFragment fragment = new RequestsMapFragment();
		// Retaining the instance keeps requests, near and showPerimeter across configuration
		// changes, since they are held in fields rather than in an arguments Bundle.
		fragment.setRetainInstance(true);
		// Copying lets updateMapView clear and refill this list without touching the caller's
		// list.
		fragment.requests = new ArrayList<Request>(_requests);
		fragment.near = _near;
		fragment.showPerimeter = _showPerimeter;
		return fragment;
	}

	/**
	 * The context must be an Activity because of the cast. The view gets wrap-content params and
	 * is measured and laid out before draw, otherwise it has no size to draw at; the bitmap is
	 * sized from the measured width and height, and ARGB_8888 keeps the transparent area around
	 * the pin.
	 */
	private static Bitmap createBitmapFromView(Context context, View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	private void showRequest(final String id) {
		if (background.getVisibility() == View.GONE) {
			Utils.renderRequest(getRequestById(id), background, getActivity(), image_left, optionsThumb, service_image, txtTitle, status, txtAddress, commentsCount, flagCount, followCount);
		} else if (id != null) {
			// Fade out the current request and render the new one once hidden
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Utils.renderRequest(getRequestById(id), background, getActivity(), image_left, optionsThumb, service_image, txtTitle, status, txtAddress, commentsCount, flagCount, followCount);
				}
			});

			background.startAnimation(fadeOutAnimation);
			background.setVisibility(View.GONE);
		} else {
			// Clearing the listener stops a listener left by an earlier call from rendering a
			// request when the panel is only being dismissed.
			fadeOutAnimation.setAnimationListener(null);

			background.startAnimation(fadeOutAnimation);
			background.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading once here instead of in onCreateView keeps a single instance for the retained
		// fragment.
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		viewGroup = container;
		optionsThumb = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
		// With a retained instance, a view from an earlier onCreateView may still be attached, so
		// it is detached from its old parent first.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		try {
			// If inflation throws InflateException, view keeps whatever it held before.
			view = (ViewGroup) inflater.inflate(R.layout.fragment_requests_map, container, false);
		} catch (InflateException e) {

		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading_near_requests));
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);

		background = (RelativeLayout) view.findViewById(R.id.included);
		image_left = (CircledImageView) background.findViewById(R.id.image_left);
		status = (ImageView) background.findViewById(R.id.imageView_s);
		service_image = (ImageView) background.findViewById(R.id.service_image);
		txtTitle = (TextView) background.findViewById(R.id.textView_title);
		txtAddress = (TextView) background.findViewById(R.id.textView_address);
		commentsCount = (Button) background.findViewById(R.id.button_count_comments);
		flagCount = (Button) background.findViewById(R.id.button_count_flag);
		followCount = (Button) background.findViewById(R.id.button_count_follow);
		background.setVisibility(View.GONE);

		background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(getActivity().getResources()));

		// Only the perimeter points are gathered here; updateViews draws them after it clears the
		// map.
		if (showPerimeter) {
			createPerimeter();
		}

		// From Honeycomb on, the platform MapFragment is looked up in the activity's fragment
		// manager; below that, the support version is looked up in this fragment's child manager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MapFragment mapFragment = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.requestsMapFragment));
			if (mapFragment != null)
				map = mapFragment.getMap();
		} else {
			SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.requestsMapFragment));
			if (mapFragment != null)
				map = mapFragment.getMap();
		}
		if (map != null) {
			UiSettings settings = map.getUiSettings();
			settings.setAllGesturesEnabled(true);
			// The my-location layer and its button appear only when the list holds nearby
			// requests.
			if (near) {
				map.setMyLocationEnabled(true);
				settings.setMyLocationButtonEnabled(true);
			} else {
				map.setMyLocationEnabled(false);
				settings.setMyLocationButtonEnabled(false);
			}
			// The first draw waits for the map to load, because a bounds camera update with
			// padding needs the map to have a size.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					updateViews(true);
				}
			});
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// The marker title holds the request's index in the list
					showRequest(marker.getTitle());
					map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					// Returning true consumes the tap, so the default info window and camera move
					// do not happen; the camera is moved here without animation.
					return true;
				}
			});
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					// Tapping anywhere off a pin hides the panel.
					showRequest(null);
				}
			});
		}

		return view;
	}

	/**
	 * requests must already be non-null, as newInstance makes it.
	 */
	public void updateMapView(List<Request> newList) {
		requests.clear();
		requests.addAll(newList);
		updateViews(true);
	}

	public void updateViews(boolean animate) {
		if (requests == null || map == null) {
			return;
		}

		// clear removes all markers and the polygon, so the polygon is added again on every
		// redraw.
		map.clear();
		if (polygonLatLngs != null && polygonLatLngs.size() != 0) {
			polygon = map.addPolygon(new PolygonOptions().addAll(polygonLatLngs).strokeColor(Color.TRANSPARENT).fillColor(ApplicationController.getApplication().getMapOverlayColor()));
		}

		LatLngBounds.Builder builder = null;
		// The counter is the request's index in the list, null entries included, and becomes the
		// marker title that getRequestById reads back.
		int counter = 0;
		// For [A, null, B], markers titled 0 and 2 are added and the bounds cover A and B only.
		if (requests.size() != 0) {
			builder = new LatLngBounds.Builder();
			for (Request request : requests) {
				if (request != null) {
					builder.include(request.getLocationLatLng());

					addMarker(new CustomMarker(request, counter));
				}
				counter++;
			}

			if (animate && builder != null)
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
		} else {
			if (animate)
				map.moveCamera(CameraUpdateFactory.newLatLng(ApplicationController.getCurrentJurisdiction().getCenterLatLng()));
		}
	}

	/**
	 * A coordinate whose conversion throws is skipped. If reading the perimeter itself throws,
	 * polygonLatLngs stays null or holds the points gathered so far.
	 */
	private void createPerimeter() {
		try {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			List<Coordinate> perimeter = ApplicationController.getCurrentJurisdiction().getGeo_perimeter();
			polygonLatLngs = new ArrayList<LatLng>();
			for (Coordinate location : perimeter) {
				try {
					builder.include(location.getLatLng());
					polygonLatLngs.add(location.getLatLng());
				} catch (Exception e) {
				}
			}
		} catch (Exception ex) {
		}
	}

	private Request getRequestById(String id) {
		Request request = null;
		try {
			// A null id, a title that is not a number, or an index out of range all yield null.
			// For example, title 2 gives requests.get(2).
			request = id != null ? requests.get(Integer.valueOf(id)) : null;
		} catch (Exception e) {
		}

		return request;
	}

	private void addMarker(final CustomMarker customMarker) {
		try {
			// The container is passed only so the inflated layout gets layout params; the view is
			// not attached to it.
			final View view = getActivity().getLayoutInflater().inflate(R.layout.custom_view_marker_layout, viewGroup, false);
			final ImageView service_image_view = (ImageView) view.findViewById(R.id.imageView_back);
			final ImageView image_status = (ImageView) view.findViewById(R.id.imageView_top);
			// The pin drawable is the image's initial content, and a service icon that loads
			// replaces it.
			service_image_view.setImageResource(R.drawable.map_marker);

			final Service service = customMarker.request.getService();

			image_status.setImageResource(customMarker.request.getStatusImageSmall());

			if (service != null && service.getService_icon_url() != null && (URLUtil.isValidUrl(service.getService_icon_url()) || service.getService_icon_url().contains("data:"))) {
				if (service.getService_icon_url().contains("data:")) {
					// Inline data URI: decode the Base64 payload after the comma
					String encodedImage = service.getService_icon_url().substring(service.getService_icon_url().indexOf(",") + 1);
					byte[] bytesImage = Base64.decode(encodedImage, Base64.DEFAULT);
					service_image_view.setImageBitmap(Utils.convertBytesToBitmap(bytesImage));
					map.addMarker(new MarkerOptions()
							.position(customMarker.request.getLocationLatLng())
							.title(String.valueOf(customMarker.index))
							.icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromView(getActivity(), view)))
							);
				} else {
					// The icon loads in the background, and the marker is added on the main thread once
					// the load has ended, with an empty icon if it failed.
					ImageLoader.getInstance().loadImage(service.getService_icon_url(), optionsThumb, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
							service_image_view.setImageBitmap(loadedImage);
							map.addMarker(new MarkerOptions()
									.position(customMarker.request.getLocationLatLng())
									.title(String.valueOf(customMarker.index))
									.icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromView(getActivity(), view)))
									);
						}

						@Override
						public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
							// Passing null clears the image, replacing the pin drawable set
							// earlier.
							onLoadingComplete(imageUri, loadedView, null);
						}
					});
				}
			}
		} catch (Exception e) {
			// A failure affects only this request's marker; the other requests are still drawn.
			e.printStackTrace();
		}
	}
}
