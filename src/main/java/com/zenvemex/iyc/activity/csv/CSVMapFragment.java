/*
 * Shows the rows of a CSV as markers on a Google map, shaded over the current jurisdiction's
 * perimeter, with a detail panel for the tapped marker. onCreateView builds the perimeter point
 * list and gets the map from a map fragment found by id in the activity's fragment manager, then
 * registers the listeners. Drawing waits until the map-loaded callback sets mapLoaded and calls
 * updateViews. Each marker's title is its row name, and showMarker uses that title to find the row
 * it renders into the panel. The polygon field is shared with the camera listener, which hides the
 * shading when zoomed in.
 */
package com.zenvemex.iyc.activity.csv;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.csv.CSV;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CSVMapFragment extends Fragment {
	private List<LatLng> polygonLatLngs;
	private CSV csv;
	private GoogleMap map;
	private RelativeLayout background;
	private Polygon polygon;
	private TextView txtTitle, txtAddress;
	private ViewGroup view;
	private Animation fadeOutAnimation;
	private boolean mapLoaded;

	/**
	 * Does nothing until a CSV is set, the map exists and it has finished loading. It then redraws
	 * everything from scratch and, if asked, moves the camera to fit the markers.
	 */
	private void updateViews(CSV csv, boolean animateCamera) {
		if (csv != null && mapLoaded && map != null) {
			// Removes the previous polygon and markers so that a redraw does not stack duplicates.
			map.clear();

			try {
				// Uses the perimeter points gathered in onCreateView, with no stroke and the app's
				// overlay fill colour. If adding the polygon fails, the exception is dropped and
				// the markers are still drawn.
				polygon = map.addPolygon(new PolygonOptions().addAll(polygonLatLngs).strokeColor(Color.TRANSPARENT).fillColor(ApplicationController.getApplication().getMapOverlayColor()));
			} catch (Exception e) {

			}
			if (csv.csvs.size() != 0) {

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (CSVRow csvRow : csv.csvs) {
					// Rows with a null latitude get no marker and do not count toward the camera
					// bounds. The marker title is the row name, which getCSVRowById later matches
					// on.
					if (csvRow != null && csvRow.getLatitude() != null) {
						builder.include(new LatLng(csvRow.getLatitude(), csvRow.getLongitude()));
						map.addMarker(new MarkerOptions().position(new LatLng(csvRow.getLatitude(), csvRow.getLongitude())).title(csvRow.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker)));
					}

				}
				if (animateCamera) {
					// Fits every included marker in view with 80 pixels of padding on each side.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
				}

			} else {
				// With no rows, the camera just centres on the jurisdiction's centre point without
				// changing zoom.
				if (animateCamera) {
					map.moveCamera(CameraUpdateFactory.newLatLng(ApplicationController.getCurrentJurisdiction().getCenterLatLng()));
				}
			}

		}
	}

	public static CSVMapFragment newInstance(CSV csv) {
		CSVMapFragment mapFragment = new CSVMapFragment();
		// Retaining the instance keeps csv and the inflated view across configuration changes. csv
		// is held only in this field, not in the fragment arguments.
		mapFragment.setRetainInstance(true);
		mapFragment.csv = csv;
		return mapFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once and reused by showMarker, which swaps its listener on each call.
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A view kept from an earlier creation may still be attached to its old parent, so it is
		// detached before a new one takes its place.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		try {
			view = (ViewGroup) inflater.inflate(R.layout.fragment_csv_map, container, false);
		} catch (InflateException e) {
		}

		background = (RelativeLayout) view.findViewById(R.id.included);
		txtTitle = (TextView) background.findViewById(R.id.textView_title);
		txtAddress = (TextView) background.findViewById(R.id.textView_address);
		// The detail panel starts hidden until a marker is tapped.
		background.setVisibility(View.GONE);
		background.setBackgroundDrawable(ApplicationController.getApplication().getStateListSelector(getActivity().getResources()));
		try {

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Each perimeter coordinate becomes one polygon vertex; a coordinate that throws is
			// skipped and the rest are kept.
			List<Coordinate> geo_perimeter = new ArrayList<Coordinate>(ApplicationController.getCurrentJurisdiction().getGeo_perimeter());

			polygonLatLngs = new ArrayList<LatLng>();
			for (Coordinate coordinate : geo_perimeter) {
				try {
					builder.include(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
					polygonLatLngs.add(coordinate.getLatLng());
				} catch (Exception e) {
				}
			}

		} catch (Exception e) {
		}

		// Uses the platform MapFragment on Honeycomb and newer and the support one otherwise, both
		// under the same id. If neither is found, map stays null and no listeners are set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MapFragment mapFragment = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapCVSFragment));
			if (mapFragment != null) {
				map = mapFragment.getMap();
			}
		} else {// older APIs use the support map fragment
			SupportMapFragment mapFragment = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapCVSFragment));
			if (mapFragment != null) {
				map = mapFragment.getMap();
			}
		}

		if (map != null) {
			UiSettings settings = map.getUiSettings();
			map.setMyLocationEnabled(true);
			settings.setAllGesturesEnabled(true);
			settings.setMyLocationButtonEnabled(true);

			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					mapLoaded = true;
					updateViews(csv, true);

				}
			});
			// Returning true consumes the tap, so the map's default info window and camera move
			// are replaced by the panel and an instant recentre.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					showMarker(marker.getTitle());
					map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					return true;
				}
			});

			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {

					if (polygon != null) {

						// The shading shows up to zoom 15 and hides beyond it; for example, zoom
						// 16 hides it.
						if (cameraPosition.zoom <= 15) {

							polygon.setVisible(true);

						} else {
							polygon.setVisible(false);
						}
					}
				}
			});

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latlng) {
					// A null title only hides a visible panel and renders nothing.
					showMarker(null);

				}
			});
		}

		return view;
	}

	/**
	 * Linear search that returns the first row whose name equals id. It returns null for a null id
	 * or when no row matches.
	 */
	private CSVRow getCSVRowById(String id) {
		if (id != null) {
			for (CSVRow csvRow : csv.csvs) {
				if (csvRow.getName().equals(id)) {
					return csvRow;
				}
			}
		}
		return null;
	}

	// Shows or hides the details panel for the selected marker
	private void showMarker(final String title) {
		// If the panel is visible, it fades out and is hidden, and a new title is rendered only
		// when the fade ends. If the panel is hidden, the row is rendered at once.
		if (background.getVisibility() != View.GONE) {
			if (title != null) {
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Utils.renderCSV(getCSVRowById(title), background, getActivity(), txtTitle, txtAddress);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			} else {
				// Clears any listener left by an earlier tap, so a hide-only fade does not render
				// a stale row.
				fadeOutAnimation.setAnimationListener(null);
			}
			background.startAnimation(fadeOutAnimation);
			background.setVisibility(View.GONE);
		} else {
			if (title != null) {
				Utils.renderCSV(getCSVRowById(title), background, getActivity(), txtTitle, txtAddress);
			}
		}

	}

}
