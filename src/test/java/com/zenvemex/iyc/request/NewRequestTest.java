/*
 * Runs the new-request flow through Robolectric against the server shared by the base class. A
 * test opens the form from the home menu, picks a service through the dialogs that choosePothole
 * walks, moves the map camera and accepts a place, feeds a photo back through pickImage, sends the
 * request, then reads the server's recorded requests and media. Results from other screens are not
 * delivered here, so returnResult and pickImage hand them to the form with receiveResult and idle
 * the main looper so that posted work runs. ImageProvider is registered before each test to answer
 * the gallery, and in one test the media store as well. Tests that change the server's seed data
 * put it back in finally.
 */
package com.zenvemex.iyc.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.AppTestBase;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.CustomMapActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.activity.request.NewRequestMapActivity;
import com.zenvemex.iyc.activity.request.NewRequestSentActivity;
import com.zenvemex.iyc.activity.request.RequestMediaManagerActivity;
import com.zenvemex.iyc.activity.request.UserRequestsListActivity;
import com.zenvemex.iyc.model.database.entity.Request;

import org.junit.Before;
import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing a new request from the home screen: service, fields, place on the map,
 * photo, sending, the sent screen and the user's list; and the checks on the way.
 */
public class NewRequestTest extends AppTestBase {

	private static final String AUTHORITY = "com.zenvemex.iyc.test.images";
	/**
	 * A point that the map accepts, unlike 40.30, -3.70, which the map test expects to be refused.
	 */
	private static final LatLng INSIDE = new LatLng(40.42, -3.70);

	/**
	 * A gallery: content://AUTHORITY/photo.png is a small PNG, any other name cannot be opened.
	 */
	public static class ImageProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (!"photo.png".equals(uri.getLastPathSegment())) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(getContext().getCacheDir(), "photo.png");
			Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.RED);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * Registered as the media store too: the system has it scan the file the camera is to
		 * write, which stays as it is.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The reply only wraps the path given in arg as a file URI; the file itself is neither
			// read nor written.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The remaining operations do nothing: queries return no cursor, inserts no URI, and
		 * deletes and updates zero rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void registerGallery() {
		// Registered before each test so the content URIs from pickImage resolve to ImageProvider.
		Robolectric.setupContentProvider(ImageProvider.class, AUTHORITY);
	}

	@Test
	public void requestWrittenFromHomeReachesServerAndUserList() {
		MainActivity main = startHome();
		// Logged in before the form opens, so the sent request carries the account id checked
		// below.
		logIn("ana@example.com", "secret1");
		NewRequestActivity form = openForm(main);
		choosePothole(form);
		// nanoTime makes the description unique, so the loop below finds this request among those
		// left by earlier tests on the same server.
		String description = "Pothole by the bus stop " + System.nanoTime();
		((EditText) form.findViewById(R.id.descriptionEditText)).setText(description);
		LinearLayout fields = (LinearLayout) form.findViewById(R.id.metadataContainer);
		((Spinner) fields.getChildAt(1).findViewById(R.id.spinnerEntry)).setSelection(1);
		((EditText) fields.getChildAt(3).findViewById(R.id.editTextEntry)).setText("12");

		NewRequestMapActivity map = openMap(form);
		moveCamera(map, INSIDE);
		accept(map);
		returnResult(form, map);
		// The form prints the place with six decimals: 40.42 and -3.70 become "40.420000,
		// -3.700000".
		assertEquals("40.420000, -3.700000", ((TextView) form.findViewById(R.id.locationTextView)).getText().toString());

		// The picked place, shown alone on a map.
		form.findViewById(R.id.locationTextView).performClick();
		CustomMapActivity place = next(form, CustomMapActivity.class);
		GoogleMap placeMap = ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map_sr)).getMap();
		assertEquals(1, placeMap.getMarkers().size());
		assertEquals(40.42, placeMap.getMarkers().get(0).getPosition().latitude, 1e-6);
		place.findViewById(R.id.calendarButton).performClick();
		assertTrue(place.isFinishing());

		pickImage(form, "photo.png");
		assertEquals(View.VISIBLE, form.findViewById(R.id.photoImageView).getVisibility());
		// The photo button's label counts the attached photos, here 1.
		assertEquals(form.getString(R.string.request_new_photos_button, 1), ((TextView) form.findViewById(R.id.photoButton)).getText().toString());

		form.findViewById(R.id.sendButton).performClick();
		// peek leaves the intent in place, so next() can still build the sent screen from it
		// later.
		waitFor("the sent screen", () -> shadowOf(form).peekNextStartedActivity() != null);

		Open010Server.Req sent = null;
		// Keeps the last match; the unique description should leave exactly one.
		for (Open010Server.Req r : server.requests) {
			if (description.equals(r.description)) {
				sent = r;
			}
		}
		assertNotNull("the request reached the server", sent);
		assertEquals("POTHOLE", sent.service_code);
		assertEquals("u1", sent.account_id);
		assertTrue(sent.is_public);
		assertEquals(40.42, sent.lat, 1e-6);
		assertEquals(-3.70, sent.lng, 1e-6);
		// Position 1 of the size spinner is sent as "m", and the depth text as typed.
		assertEquals(Collections.singletonList("m"), sent.attributes.get("attribute[POTHOLE-size]"));
		assertEquals(Collections.singletonList("12"), sent.attributes.get("attribute[POTHOLE-depth]"));
		int photos = 0;
		for (Open010Server.Media m : server.medias) {
			// Only media for this request id with a non-empty body count, and exactly one is
			// expected.
			if (sent.service_request_id.equals(m.service_request_id) && m.bytes != null && m.bytes.length > 0) {
				photos++;
			}
		}
		assertEquals(1, photos);

		NewRequestSentActivity done = next(form, NewRequestSentActivity.class);
		assertEquals(sent.service_request_id, ((TextView) done.findViewById(R.id.id_textView)).getText().toString());
		// A request sent while logged in and marked public gets the registered-public text.
		assertEquals(done.getString(R.string.request_sent_info_registered_public),
				((TextView) done.findViewById(R.id.textViewTextRight)).getText().toString());
		// The first share button asks the installed app for a share
		done.findViewById(R.id.imageButton3).performClick();
		// The first share button starts an ACTION_SEND intent for the system to route.
		assertEquals(Intent.ACTION_SEND, shadowOf(done).getNextStartedActivity().getAction());

		done.findViewById(R.id.calendarButton).performClick();
		final UserRequestsListActivity list = next(done, UserRequestsListActivity.class);
		final String id = sent.service_request_id;
		// The user's list fills in the background, so the test polls until the new id shows up.
		waitFor("the new request in the user's list", () -> {
			for (Request r : list.requests) {
				if (id.equals(r.getService_request_id())) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void mapRefusesPlacesOutsideAndUnknownAddresses() {
		NewRequestActivity form = openForm(startHome());
		NewRequestMapActivity map = openMap(form);
		// 40.30, -3.70 lies outside the jurisdiction: the address field gets the unknown-address
		// text, a toast explains why, and the screen stays open.
		moveCamera(map, new LatLng(40.30, -3.70));
		accept(map);
		EditText address = (EditText) map.findViewById(R.id.newRequestMap_addressET);
		assertEquals(map.getString(R.string.request_new_unknown_address), address.getText().toString());
		assertEquals(map.getString(R.string.request_location_out_of_jurisdiction_bounds), ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
		// A letter typed after the unknown-address text replaces it
		address.append("C");
		assertEquals("C", address.getText().toString());

		address.setText("Nowhere lane 99");
		// The search button looks up the typed address; the not-found message arrives later, hence
		// the wait.
		map.findViewById(R.id.shareButton).performClick();
		waitFor("the address not found", () -> map.getString(R.string.request_new_map_not_found_title).equals(latestAlertMessage()));
		assertFalse(map.isFinishing());
	}

	/**
	 * A city without a key name cannot search by name: it says so, and the map still looks up the
	 * places it is moved to.
	 */
	@Test
	public void mapSearchWithoutACityKeyName() {
		// Stand-in City, the seed's first jurisdiction
		JsonObject city = server.jurisdictions.get(0);
		// remove returns the old value, which finally adds back once the test ends.
		JsonElement keyName = city.remove("key_name");
		try {
			NewRequestMapActivity map = openMap(openForm(startHome()));
			final View accept = map.findViewById(R.id.requestMap_aceptarButton);
			// Accept turns enabled once the lookup of the first camera position ends, so the
			// search runs only after that.
			waitFor("the first address lookup", accept::isEnabled);
			((EditText) map.findViewById(R.id.newRequestMap_addressET)).setText("Calle Mayor 1");
			map.findViewById(R.id.shareButton).performClick();
			// The message comes at once, and no progress dialog may be left showing.
			assertLatestMessage(map.getString(R.string.error_request_new_text_search));
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
			}
			moveCamera(map, INSIDE);
			accept(map);
			// The accepted place comes back in the result intent under LATLNG exactly as the
			// camera target.
			assertEquals(INSIDE, shadowOf(map).getResultIntent().getParcelableExtra(NewRequestMapActivity.LATLNG));
		} finally {
			city.add("key_name", keyName);
		}
	}

	/**
	 * The photo manager takes a camera photo; the camera answers with an empty intent.
	 */
	@Test
	public void photoManagerTakesACameraPhoto() {
		// Registering the provider under the media store authority lets the media store call reach
		// ImageProvider.call.
		Robolectric.setupContentProvider(ImageProvider.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// An activity entry for ACTION_IMAGE_CAPTURE, so the package manager finds a camera to
		// resolve the intent to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		NewRequestActivity form = openForm(startHome());
		pickImage(form, "photo.png");
		form.findViewById(R.id.photoButton).performClick();
		RequestMediaManagerActivity manager = next(form, RequestMediaManagerActivity.class);
		manager.findViewById(R.id.locationButton).performClick();
		// The camera answers with an empty intent; the manager must still add the photo, giving 2
		// items with the gallery one.
		shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertEquals(2, ((TwoWayView) manager.findViewById(R.id.list)).getAdapter().getCount());
	}

	/**
	 * The seed's one required field is a list whose first value the spinner picks by itself, so the
	 * street-sign text field is made required on the server for this test.
	 */
	@Test
	public void formRefusesMissingFieldsAndUnreadableImages() {
		JsonObject plate = null;
		for (JsonObject service : server.services.get("1")) {
			if (service.get("service_code").getAsString().equals("POTHOLE")) {
				for (JsonElement attribute : service.getAsJsonArray("attributes")) {
					if (attribute.getAsJsonObject().get("code").getAsString().equals("POTHOLE-plate")) {
						plate = attribute.getAsJsonObject();
					}
				}
			}
		}
		// Only the street-sign field in the POTHOLE service under key "1" is made required;
		// finally sets the flag back to false.
		plate.addProperty("required", true);
		try {
			NewRequestActivity form = openForm(startHome());
			form.findViewById(R.id.sendButton).performClick();
			// With nothing chosen yet, the first check to fail is the missing service.
			assertLatestMessage(form.getString(R.string.request_new_error_no_service));

			// openFile throws for this name, so the form reports the image as unreadable and
			// leaves the preview hidden.
			pickImage(form, "missing.png");
			assertLatestMessage(form.getString(R.string.error_image_nonrecoverable));
			assertEquals(View.GONE, form.findViewById(R.id.photoImageView).getVisibility());

			choosePothole(form);
			form.findViewById(R.id.sendButton).performClick();
			assertLatestMessage(form.getString(R.string.request_new_error_no_description));
			((EditText) form.findViewById(R.id.descriptionEditText)).setText("A hole");
			form.findViewById(R.id.sendButton).performClick();
			assertLatestMessage(form.getString(R.string.request_new_error_no_location));

			NewRequestMapActivity map = openMap(form);
			moveCamera(map, INSIDE);
			accept(map);
			returnResult(form, map);
			// The count before sending is kept so the test can confirm the refused request never
			// reached the server.
			int before = server.requests.size();
			form.findViewById(R.id.sendButton).performClick();
			// The message names the field by its label, "Nearest street sign".
			assertLatestMessage(form.getString(R.string.request_new_error_required_field, "Nearest street sign"));
			// Idling runs any posted work; the count must still be the same afterwards.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(before, server.requests.size());
		} finally {
			plate.addProperty("required", false);
		}
	}

	private static NewRequestActivity openForm(MainActivity main) {
		// The new-request menu item starts the form; next builds it from that intent.
		shadowOf(main).clickMenuItem(R.id.action_new_request);
		return next(main, NewRequestActivity.class);
	}

	/**
	 * Service button, then the group Streets, then Pothole; waits for its seven fields.
	 */
	private static void choosePothole(NewRequestActivity form) {
		form.findViewById(R.id.serviceButton).performClick();
		// The group dialog appears only after the services load, so the test waits for an item
		// labelled Streets.
		waitFor("the service groups", () -> hasItem("Streets"));
		clickItem("Streets");
		clickItem("Pothole");
		final LinearLayout fields = (LinearLayout) form.findViewById(R.id.metadataContainer);
		// Pothole has seven fields, and the container fills in after the choice, so the test waits
		// for all seven.
		waitFor("the Pothole fields", () -> fields.getChildCount() == 7);
		assertEquals("Pothole", ((TextView) form.findViewById(R.id.serviceButton)).getText().toString());
	}

	private static boolean hasItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be showing and list items, so a stale or message-only dialog does not
		// count.
		return dialog != null && dialog.isShowing() && shadowOf(dialog).getItems() != null
				&& Arrays.asList(shadowOf(dialog).getItems()).contains(label);
	}

	private static void clickItem(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (label.equals(items[i].toString())) {
				shadowOf(dialog).clickOnItem(i);
				// Idling lets the click's follow-up, such as the next dialog or the field list,
				// run before the next lookup.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails with the items that were on offer, to show what the dialog held.
		fail("no item " + label + " in " + Arrays.toString(items));
	}

	private static NewRequestMapActivity openMap(NewRequestActivity form) {
		form.findViewById(R.id.locationButton).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(NewRequestMapActivity.class.getName(), intent.getComponent().getClassName());
		NewRequestMapActivity map = Robolectric.buildActivity(NewRequestMapActivity.class, intent).setup().get();
		// Idling after setup runs the map setup posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static void moveCamera(NewRequestMapActivity map, LatLng target) {
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_sr)).getMap();
		// Idling after the move lets the camera change start the address lookup that accept waits
		// for.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks accept once the address lookup after the last camera move has ended.
	 */
	private static void accept(final NewRequestMapActivity map) {
		// The accept button stays disabled while a lookup runs, so clicking too early would do
		// nothing.
		waitFor("the address lookup", () -> map.findViewById(R.id.requestMap_aceptarButton).isEnabled());
		map.findViewById(R.id.requestMap_aceptarButton).performClick();
	}

	/**
	 * Hands the map screen's result back to the form, as the system does when it finishes.
	 */
	private static void returnResult(NewRequestActivity form, NewRequestMapActivity map) {
		assertTrue("the map screen accepted the place", map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// The map's own intent stands for the request the form made, and the map's result intent
		// carries the place.
		shadowOf(form).receiveResult(map.getIntent(), Activity.RESULT_OK, shadowOf(map).getResultIntent());
	}

	/**
	 * Photo button, then the gallery answers with content://AUTHORITY/name.
	 */
	private static void pickImage(NewRequestActivity form, String name) {
		form.findViewById(R.id.photoButton).performClick();
		Intent chooser = shadowOf(form).getNextStartedActivity();
		// The photo button starts a chooser; its reply carries the content URI as the picked
		// image.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + AUTHORITY + "/" + name)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertLatestMessage(String message) {
		assertEquals(message, latestAlertMessage());
		// Dismissed after the check so the dialog does not stay over the screen for the next step.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}
}
