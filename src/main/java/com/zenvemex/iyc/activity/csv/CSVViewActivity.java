/*
 * Shows one CSV row passed in the launching Intent under ROW. The screen holds a small, fixed map
 * with a marker at the row's location and a list of lines built from the row's name and its
 * optional metadata fields. The activity finishes at once if the extra is missing. The type of
 * each field decides how addFieldRow renders it: as yes/no, as a tappable link that opens
 * WebActivity, or as plain text.
 */
package com.zenvemex.iyc.activity.csv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.model.csv.CSVRow;
import com.zenvemex.iyc.model.csv.CSVRowMetadata;
import com.zenvemex.iyc.util.Utils;

public class CSVViewActivity extends BaseActionBarActivity {

	/**
	 * Intent extra key; callers put a Parcelable CSVRow under it.
	 */
	public static final String ROW = "row";
	private GoogleMap map;
	private CSVRow csvRow;
	private LinearLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csv_view);

		csvRow = getIntent().getParcelableExtra(ROW);
		// Returns before any view or map code reads the row.
		if (csvRow == null) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(csvRow.getName());

		// The map is a static preview: gestures and my-location are off, but zoom controls stay
		// on.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.small_map)).getMap();

		map.setMyLocationEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(false);

		map.addMarker(new MarkerOptions().position(new LatLng(csvRow.getLatitude(), csvRow.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.google_marker)));
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(csvRow.getLatitude(), csvRow.getLongitude())) // Sets the center of the map to the row's location
				.zoom(17) // Sets the zoom
				.tilt(60) // Sets the tilt of the camera to 60 degrees
				.build(); // Creates a CameraPosition from the builder
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		layout = (LinearLayout) findViewById(R.id.linearLayout_how);
		LayoutInflater inflater = getLayoutInflater();

		// The name line always comes first; its "string" type falls through to the plain-text
		// branch.
		addFieldRow(layout, inflater, getString(R.string.name), csvRow.name, null, "string");
		if (csvRow.optionals != null && csvRow.optionals.size() > 0) {

			for (CSVRowMetadata field : csvRow.optionals) {
				addFieldRow(layout, inflater, field.getKey(), field.getValue(), field.getIcon(), field.getType());
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Both the title and the home item close the screen with RESULT_OK; any other item
			// goes to the base class.
			case android.R.id.title: {
				setResult(RESULT_OK);
				finish();
				break;
			}
			case android.R.id.home: {
				setResult(RESULT_OK);
				finish();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates one line, puts the key in its title, and picks a rendering by comparing type
	 * case-insensitively. type and value must be non-null.
	 */
	private void addFieldRow(LinearLayout layout, LayoutInflater inflater, String key, String value, String icon, String type) {
		View view = inflater.inflate(R.layout.row_css_row, layout, false);
		((TextView) view.findViewById(R.id.title)).setText(key);
		if (type.equalsIgnoreCase("boolean")) {

			// "0", "false", "no" and the empty string show No (the words ignore case); any other
			// value, such as "1" or "yes", shows Yes.
			if (value.equals("0") || value.equalsIgnoreCase("false") || value.equals("") || value.equalsIgnoreCase("no")) {
				((TextView) view.findViewById(R.id.description)).setText(getString(R.string.no));
			} else {
				((TextView) view.findViewById(R.id.description)).setText(R.string.yes);
			}

		} else if (type.equalsIgnoreCase("link")) {
			// For links the key itself becomes the clickable text, coloured blue; the value is the
			// URL and is not shown.
			view.findViewById(R.id.description).setVisibility(View.GONE);

			TextView textView = (TextView) view.findViewById(R.id.title);
			textView.setTextColor(getResources().getColor(R.color.blue));
			// Final copies so the click listener can capture the key and URL.
			final String title_web = key;
			final String url_web = value;
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(CSVViewActivity.this, WebActivity.class);
						intent.putExtra("url", url_web);
						intent.putExtra("title", title_web);
						// Opens the page with request code 113; if starting the activity throws, a
						// toast is shown instead.
						startActivityForResult(intent, 113);
					} catch (Exception e) {
						Utils.toast(CSVViewActivity.this, getString(R.string.not_possible)).show();// not
						// possible
						// to
						// open
						// the
						// web
						// page
					}

				}
			});
		} else {
			((TextView) view.findViewById(R.id.description)).setText(value);
		}
		// Lines are appended in call order, so the name comes before the optional fields, which
		// keep their list order.
		layout.addView(view);

	}

}
