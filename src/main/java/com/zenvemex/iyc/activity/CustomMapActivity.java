package com.zenvemex.iyc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;

/**
 * Shows one location passed in the "LatLng" and "address" extras, with a marker at zoom 17, and
 * always returns to the caller on close or back.
 */
public class CustomMapActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_custom_map);

		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_sr);

		// Getting a reference to the map
		final GoogleMap googleMap = supportMapFragment.getMap();
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		LatLng latLng = getIntent().getParcelableExtra("LatLng");
		String address = getIntent().getStringExtra("address");

		// A latitude of exactly 0 counts as no location, so the screen finishes at once with
		// RESULT_OK. onCreate still runs to the end, so the close button is wired anyway.
		if (latLng == null || latLng.latitude == 0) {
			// No location given.
			finishWithResult();
		} else {

			// Set the position of the Camera

			// -- The recommended way to position the Camera is via the
			// CameraPosition
			
			final CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(latLng).zoom(17).build();
			googleMap.moveCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			// -- A marker is showed in the position of the location
			googleMap.addMarker(new MarkerOptions().position(latLng).title(
					address));
		}

		final Button close = (Button) findViewById(R.id.calendarButton);
		close.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finishWithResult();
				// Only the close button adds the fade-out. finishWithResult sets no transition
				// itself.
				overridePendingTransition(0, android.R.anim.fade_out);

			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED, while the close button and the no-location path report
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

	/**
	 * When is done we set the result
	 */
	private void finishWithResult() {
		// The result intent carries no extras, so callers can only tell OK from CANCELED.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();

	}
}
