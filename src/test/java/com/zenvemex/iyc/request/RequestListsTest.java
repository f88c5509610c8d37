/*
 * Drives the request list screens end to end under Robolectric. Each test opens a screen from the
 * home or profile menu, waits until the rows it expects have arrived from the server, and then
 * checks rows, counters, map markers, grid cells and the intents that taps start. The server's
 * state is read and changed only inside blocks synchronized on server. Temporary changes are
 * undone in finally blocks so later tests start from the same data. The static helpers at the end
 * are also used by RequestViewTest: openList and ids read the list screen, addServerRequest
 * appends a fresh request, and pull fakes the refresh drag.
 */
package com.zenvemex.iyc.request;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.AppTestBase;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.ProfileActivity;
import com.zenvemex.iyc.activity.request.FilterEditorActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestNearListActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.activity.request.UserFollowsRequestsListActivity;
import com.zenvemex.iyc.activity.request.UserRequestsListActivity;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request lists (all, near me, mine, followed) with their list, map and grid tabs, counters,
 * pull to refresh and the status and service filter, against the stand-in server.
 */
public class RequestListsTest extends AppTestBase {

	/**
	 * Source of ids for addServerRequest, incremented once per call. Being static, it is not reset
	 * between tests, so each added request gets an id no earlier test in the same run used.
	 */
	private static int nextId = 8800;

	@Test
	public void allRequestsShowInListMapAndGridWithCounters() {
		// openList returns only once 101 is in the rows, so every check below sees the loaded list
		// and not an empty adapter.
		RequestListActivity list = openList(startHome(), "101");
		ListView rows = (ListView) list.findViewById(R.id.requestsListListView);

		// Ids in adapter order; the counter, marker and grid checks all compare against this
		// list's size.
		List<String> shown = ids(rows);
		assertTrue(shown.containsAll(Arrays.asList("101", "102", "103")));
		// 201 is of the other jurisdiction, 104 is private to ana (nobody is logged in)
		assertFalse(shown.contains("201"));
		assertFalse(shown.contains("104"));
		// The counters are Buttons whose text is a bare number, so the total must match the row
		// count exactly.
		assertEquals(String.valueOf(shown.size()), text(list, R.id.totalCountTextView));
		assertEquals("1", text(list, R.id.inProgressCountTextView));
		assertEquals("1", text(list, R.id.solvedCountTextView));

		// Map tab: a marker at each request; a tap on one shows its card, which opens the request
		final GoogleMap map = list.getIssuesAdapter().getMapFragment().map;
		// Markers arrive asynchronously, so this polls. positions is a set, so two requests at the
		// same spot would count once and the wait would not end.
		waitFor("the markers", () -> positions(map).size() == shown.size());
		// The key is latitude and longitude joined by a comma, each in Double's own text form, so
		// 40.42 and -3.7 give "40.42,-3.7".
		assertTrue(positions(map).contains("40.42,-3.7"));
		Marker marker = map.getMarkers().get(0);
		map.clickMarker(marker);
		View card = list.getIssuesAdapter().getMapFragment().getView().findViewById(R.id.included);
		assertEquals(View.VISIBLE, card.getVisibility());
		// The marker's title, parsed as a number, is the key into the fragment's requests, which
		// yields the request the card should be showing.
		Request carded = list.getIssuesAdapter().getMapFragment().requests.get(Integer.parseInt(marker.getTitle()));
		assertEquals(carded.getRequest_description(), ((TextView) card.findViewById(R.id.textView_title)).getText().toString());
		card.performClick();
		// nextView consumes the started intent, so the grid and list checks below each see only
		// the intent of their own tap.
		assertEquals(carded.getService_request_id(), nextView(list));

		// Grid tab: a cell per request, a tap opens it
		GridView grid = (GridView) list.getIssuesAdapter().getGridFragment().getView().findViewById(R.id.gridViewRequestGallery);
		assertEquals(shown.size(), grid.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh cell. The click goes to the inner
		// request_gallery_item view, which carries the listener.
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.request_gallery_item).performClick();
		// Grid cell 0 must open the same request as list row 0, so both tabs are expected to keep
		// the same order.
		assertEquals(((Request) rows.getAdapter().getItem(0)).getService_request_id(), nextView(list));

		// List tab: a tap on a row opens it
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.included).performClick();
		// Row 1 must open the id at index 1 of shown, which ties each row's click to its own
		// request.
		assertEquals(shown.get(1), nextView(list));
	}

	@Test
	public void nearMeShowsTheRequestsAroundTheDevice() {
		// The fix is set before the home screen starts, so the near screen already has a location
		// when it opens.
		setLocation(40.43, -3.69);
		MainActivity main = startHome();
		shadowOf(main).clickMenuItem(R.id.action_requests_near);
		RequestNearListActivity near = next(main, RequestNearListActivity.class);
		final ListView rows = (ListView) near.findViewById(R.id.requestsListListView);
		// The rows load asynchronously, so this polls for 102 before any assertion reads them.
		waitFor("the near requests", () -> ids(rows).contains("102"));

		// 101 and 102 lie within 0.015 degrees, 103 does not; the map tab comes first
		assertTrue(ids(rows).containsAll(Arrays.asList("101", "102")));
		assertFalse(ids(rows).contains("103"));
		assertEquals(1, near.pager.getCurrentItem());
		assertEquals(String.valueOf(ids(rows).size()), text(near, R.id.totalCountTextView));
		// Rows show how far each request is
		View row = rows.getAdapter().getView(ids(rows).indexOf("102"), null, rows);
		TextView distance = (TextView) row.findViewById(R.id.textView_distance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		float[] meters = new float[1];
		// The expected text is computed the same way the row is: metres from the device fix to
		// 40.42,-3.7, divided by 1000 and formatted by request_distance_kilometers. Here that is
		// 0.01 degrees in each direction, about 1.11 km north-south and 0.85 km east-west, so
		// roughly 1.4 km.
		Location.distanceBetween(40.43, -3.69, 40.42, -3.7, meters);
		assertEquals(near.getString(R.string.request_distance_kilometers, meters[0] / 1000f), distance.getText().toString());
	}

	@Test
	public void nearMeWithoutLocationOrWithNothingNear() {
		MainActivity main = startHome();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Location is switched off before the menu click, so the near screen meets it disabled as
		// it opens and shows its dialog.
		shadowOf(locations).setLocationEnabled(false);
		shadowOf(main).clickMenuItem(R.id.action_requests_near);
		RequestNearListActivity near = next(main, RequestNearListActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_location_disabled), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler posts its work to the main looper; idling runs it before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(near).getNextStartedActivity().getAction());

		// Far from every request: a message, then all requests of the jurisdiction
		shadowOf(locations).setLocationEnabled(true);
		// A point at 10,10 is thousands of kilometres from every request, far outside the near
		// radius.
		setLocation(10, 10);
		shadowOf(main).clickMenuItem(R.id.action_requests_near);
		near = next(main, RequestNearListActivity.class);
		assertEquals(main.getString(R.string.no_near_requests), ShadowToast.getTextOfLatestToast());
		final ListView rows = (ListView) near.findViewById(R.id.requestsListListView);
		// After the toast the screen falls back to the whole jurisdiction, so this waits for all
		// three public ids.
		waitFor("all requests", () -> ids(rows).containsAll(Arrays.asList("101", "102", "103")));
	}

	@Test
	public void myAndFollowedRequestsFromTheProfile() {
		MainActivity main = startHome();
		// Logging in comes after the home screen starts, so the profile menu opens as a logged-in
		// user.
		logIn("ana@example.com", "secret1");
		shadowOf(main).clickMenuItem(R.id.action_profile);
		ProfileActivity profile = next(main, ProfileActivity.class);

		// relativeLayout1 is the profile row that opens the user's own requests; relativeLayout3
		// below opens the followed ones.
		profile.findViewById(R.id.relativeLayout1).performClick();
		UserRequestsListActivity mine = next(profile, UserRequestsListActivity.class);
		final ListView mineRows = (ListView) mine.findViewById(R.id.requestsListListView);
		waitFor("my requests", () -> ids(mineRows).contains("104"));
		assertTrue(ids(mineRows).contains("101"));
		synchronized (server) {
			for (Open010Server.Req r : server.requests) {
				// Every server request is checked both ways: it must be shown exactly when it
				// belongs to account u1 in jurisdiction 1. The id is the failure message, so a
				// failure names the request.
				assertEquals(r.service_request_id, "u1".equals(r.account_id) && "1".equals(r.jurisdiction_id),
						ids(mineRows).contains(r.service_request_id));
			}
		}
		assertEquals(String.valueOf(ids(mineRows).size()), text(mine, R.id.totalCountTextView));

		profile.findViewById(R.id.relativeLayout3).performClick();
		UserFollowsRequestsListActivity followed = next(profile, UserFollowsRequestsListActivity.class);
		final ListView followedRows = (ListView) followed.findViewById(R.id.requestsListListView);
		waitFor("followed requests", () -> ids(followedRows).contains("102"));
		synchronized (server) {
			for (Open010Server.Req r : server.requests) {
				// follows maps a request id to the set of account ids following it. A request with
				// no entry has no followers.
				boolean follows = server.follows.containsKey(r.service_request_id) && server.follows.get(r.service_request_id).contains("u1");
				assertEquals(r.service_request_id, follows && "1".equals(r.jurisdiction_id), ids(followedRows).contains(r.service_request_id));
			}
		}
	}

	@Test
	public void ownRequestsStayMineAfterTheListOfAllRequests() {
		MainActivity main = startHome();
		logIn("ana@example.com", "secret1");
		shadowOf(main).clickMenuItem(R.id.action_profile);
		ProfileActivity profile = next(main, ProfileActivity.class);
		profile.findViewById(R.id.relativeLayout1).performClick();
		final ListView first = (ListView) next(profile, UserRequestsListActivity.class).findViewById(R.id.requestsListListView);
		// Both the public 101 and 104 must be present; 104 is absent from the list of all
		// requests.
		waitFor("my requests", () -> ids(first).containsAll(Arrays.asList("101", "104")));

		// Loading the list of all requests in between is the step under test. Own requests,
		// including 104 that this list does not show, must still be found in the list of mine
		// afterwards.
		openList(main, "101");
		// Within its five minutes the list of mine is read from the device
		profile.findViewById(R.id.relativeLayout1).performClick();
		ListView again = (ListView) next(profile, UserRequestsListActivity.class).findViewById(R.id.requestsListListView);
		// The ids are the failure message, so a failure shows what the list of mine held instead.
		assertTrue(ids(again).toString(), ids(again).containsAll(Arrays.asList("101", "104")));
	}

	@Test
	public void pullToRefreshReloadsNearAndFollowedRequests() {
		setLocation(40.43, -3.69);
		MainActivity main = startHome();
		logIn("ana@example.com", "secret1");
		shadowOf(main).clickMenuItem(R.id.action_requests_near);
		RequestNearListActivity near = next(main, RequestNearListActivity.class);
		final ListView nearRows = (ListView) near.findViewById(R.id.requestsListListView);
		waitFor("the near requests", () -> ids(nearRows).contains("102"));
		// The new request lies 0.001 degrees from the device in each direction, about 140 m, well
		// inside the near radius.
		final String id = addServerRequest("open", 40.431, -3.691);
		// Nothing but the pull makes the screen fetch again, so the wait that follows shows the
		// pull reloads.
		pull(near.findViewById(R.id.requestsListFatherLayout));
		waitFor("the new near request", () -> ids(nearRows).contains(id));

		shadowOf(main).clickMenuItem(R.id.action_profile);
		ProfileActivity profile = next(main, ProfileActivity.class);
		profile.findViewById(R.id.relativeLayout3).performClick();
		UserFollowsRequestsListActivity followed = next(profile, UserFollowsRequestsListActivity.class);
		final ListView followedRows = (ListView) followed.findViewById(R.id.requestsListListView);
		waitFor("followed requests", () -> ids(followedRows).contains("102"));
		synchronized (server) {
			// computeIfAbsent creates the follower set, since the new request has no followers
			// yet; only then is account u1 added.
			server.follows.computeIfAbsent(id, k -> new HashSet<String>()).add("u1");
		}
		pull(followed.findViewById(R.id.requestsListFatherLayout));
		waitFor("the newly followed request", () -> ids(followedRows).contains(id));
	}

	@Test
	public void pullToRefreshReloadsFromTheServer() {
		RequestListActivity list = openList(startHome(), "101");
		final ListView rows = (ListView) list.findViewById(R.id.requestsListListView);

		final String id = addServerRequest("open", 40.418, -3.703);
		View pullable = list.findViewById(R.id.requestsListFatherLayout);
		// Offline, a pull only tells so
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept, so it can be restored for the second pull.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the device looks offline to code that asks the
		// ConnectivityManager.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		pull(pullable);
		assertEquals(list.getString(R.string.error_loading_request), ShadowToast.getTextOfLatestToast());
		// This is checked without waiting, so it only shows that the offline pull added nothing
		// right away.
		assertFalse(ids(rows).contains(id));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		pull(pullable);
		waitFor("the new request", () -> ids(rows).contains(id));
		// The total counter is updated along with the rows after a reload.
		assertEquals(String.valueOf(ids(rows).size()), text(list, R.id.totalCountTextView));
	}

	/**
	 * A grid cell used again for a request of a service without icon shows no icon of the request
	 * it showed before.
	 */
	@Test
	public void recycledGridCellShowsNoEarlierIcon() {
		JsonObject light = null;
		// The test needs a LIGHT service in jurisdiction 1's list; if none exists, light stays
		// null and remove fails.
		for (JsonObject service : server.services.get("1")) {
			if (service.get("service_code").getAsString().equals("LIGHT")) {
				light = service;
			}
		}
		// remove returns the icon it took away, which the finally block puts back so other tests
		// see the service unchanged.
		JsonElement icon = light.remove("service_icon");
		try {
			// The list is opened only after the icon is removed, so it loads the service without
			// one.
			RequestListActivity list = openList(startHome(), "102");
			List<String> shown = ids((ListView) list.findViewById(R.id.requestsListListView));
			GridView grid = (GridView) list.getIssuesAdapter().getGridFragment().getView().findViewById(R.id.gridViewRequestGallery);
			// A fresh cell for 103, whose service still has an icon, must show a drawable first.
			View cell = grid.getAdapter().getView(shown.indexOf("103"), null, grid);
			ImageView category = (ImageView) cell.findViewById(R.id.image_category);
			assertNotNull(category.getDrawable());
			// Reusing the same cell as convertView for 102, the lighting request now without an
			// icon, must clear the drawable and not keep 103's icon.
			grid.getAdapter().getView(shown.indexOf("102"), cell, grid);
			assertNull(category.getDrawable());
		} finally {
			light.add("service_icon", icon);
		}
	}

	/**
	 * After a rotation the tabs the system restores still refresh this screen on a pull.
	 */
	@Test
	public void pullToRefreshAfterARotation() {
		MainActivity main = startHome();
		shadowOf(main).clickMenuItem(R.id.action_requests);
		// The activity is built from the intent the home menu started, so a controller exists that
		// can later recreate it.
		ActivityController<RequestListActivity> controller = Robolectric.buildActivity(RequestListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final ListView before = (ListView) controller.get().findViewById(R.id.requestsListListView);
		waitFor("the requests", () -> ids(before).contains("101"));

		// recreate mimics a configuration change; the tabs are then the fragments the system
		// restored and not new ones.
		RequestListActivity list = controller.recreate().get();
		// Views are looked up again in the new instance; the old ListView belongs to the destroyed
		// activity.
		final ListView rows = (ListView) list.findViewById(R.id.requestsListListView);
		final String id = addServerRequest("open", 40.417, -3.705);
		pull(list.findViewById(R.id.requestsListFatherLayout));
		waitFor("the new request", () -> ids(rows).contains(id));
		assertEquals(String.valueOf(ids(rows).size()), text(list, R.id.totalCountTextView));
	}

	@Test
	public void aServerErrorOnTheListIsShownAlone() {
		MainActivity main = startHome();
		String path = "/api/requests.json";
		synchronized (server) {
			// failures maps a request path to the HTTP status the server answers it with, so the
			// list call gets 503.
			server.failures.put(path, 503);
		}
		try {
			shadowOf(main).clickMenuItem(R.id.action_requests);
			next(main, RequestListActivity.class);
			// The load is asynchronous, so this polls until a dialog appears.
			waitFor("the error", () -> latestAlertMessage() != null);
			// The message is the error_server_code string formatted with the status, and it must
			// be the latest dialog.
			assertEquals(main.getString(R.string.error_server_code, 503), latestAlertMessage());
		} finally {
			synchronized (server) {
				// Removing the entry in finally keeps the failing path from leaking into later
				// tests.
				server.failures.remove(path);
			}
		}
	}

	@Test
	public void filterByStatusAndService() {
		MainActivity main = startHome();
		shadowOf(main).clickMenuItem(R.id.action_requests);
		// A controller drives the list, so it can be paused and stopped while the editor is shown
		// and then restarted.
		ActivityController<RequestListActivity> controller = Robolectric.buildActivity(RequestListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		RequestListActivity list = controller.get();
		final ListView rows = (ListView) list.findViewById(R.id.requestsListListView);
		waitFor("the requests", () -> ids(rows).contains("101"));

		shadowOf(list).clickMenuItem(R.id.search);
		// Pausing and stopping the list mimics leaving it for the editor; restart and resume below
		// bring it back the way a user would.
		controller.pause().stop();
		FilterEditorActivity editor = next(list, FilterEditorActivity.class);
		ListView filterRows = (ListView) editor.findViewById(R.id.filterListView);
		// Rows: title, open, pending, progress, closed, title, services
		int light = -1;
		// The search starts at 6, the first service row, and checks every service; if two rows
		// match, the last one wins.
		for (int i = 6; i < filterRows.getAdapter().getCount(); i++) {
			if ("LIGHT".equals(((Service) filterRows.getAdapter().getItem(i)).getService_code())) {
				light = i;
			}
		}
		// light stays -1 unless a LIGHT row was found.
		assertTrue(light > 0);
		// A click toggles the row's box, so false afterwards means open requests and the LIGHT
		// service are now left out.
		assertFalse(click(filterRows, 1).isChecked());
		assertFalse(click(filterRows, light).isChecked());
		// The back press closes the editor with the two changes made.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		// The rows are read right after resume with no wait, so the filter must already be applied
		// when the list comes back.
		controller.restart().resume();

		// Open requests (101) and lighting (102) are gone; 103 (closed graffiti) stays
		List<String> shown = ids(rows);
		assertTrue(shown.toString(), shown.contains("103"));
		assertFalse(shown.contains("101"));
		assertFalse(shown.contains("102"));
		// Each remaining row is checked, not only the three known ids.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Request r = (Request) rows.getAdapter().getItem(i);
			assertFalse(r.getStatus().equals("open") || r.getService_code().equals("LIGHT"));
		}
		assertEquals(String.valueOf(shown.size()), text(list, R.id.totalCountTextView));
	}

	// Helpers

	/**
	 * The list of all requests from the home menu, once it shows request id.
	 */
	static RequestListActivity openList(MainActivity main, final String id) {
		// Static, so RequestViewTest reaches the list the same way. It returns only after id is
		// among the rows.
		shadowOf(main).clickMenuItem(R.id.action_requests);
		RequestListActivity list = next(main, RequestListActivity.class);
		final ListView rows = (ListView) list.findViewById(R.id.requestsListListView);
		waitFor("request " + id, () -> ids(rows).contains(id));
		return list;
	}

	private static CheckBox click(ListView listView, int position) {
		View row = listView.getAdapter().getView(position, null, listView);
		listView.performItemClick(row, position, 0);
		// The row gets a real item click. Positions below 6 are status rows with statusCheckBox;
		// the rest are service rows with serviceCheckBox.
		return (CheckBox) row.findViewById(position < 6 ? R.id.statusCheckBox : R.id.serviceCheckBox);
	}

	static List<String> ids(ListView rows) {
		List<String> ids = new ArrayList<String>();
		// A missing adapter gives an empty list, so waitFor conditions can poll a screen that has
		// not loaded yet without throwing.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			ids.add(((Request) rows.getAdapter().getItem(i)).getService_request_id());
		}
		return ids;
	}

	private static Set<String> positions(GoogleMap map) {
		Set<String> positions = new HashSet<String>();
		for (Marker marker : map.getMarkers()) {
			positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		return positions;
	}

	private static String text(android.app.Activity activity, int id) {
		// The counters are Buttons; any other view type would fail this cast.
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	private static String nextView(android.app.Activity from) {
		// getNextStartedActivity consumes the intent, so each call sees the next tap's intent and
		// not one already checked.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(RequestViewActivity.class.getName(), intent.getComponent().getClassName());
		// The id comes from the SERVICE_REQUEST_ID extra, the same key
		// anUnknownRequestSaysSoAndCloses uses to open a request.
		return intent.getStringExtra(RequestViewActivity.SERVICE_REQUEST_ID);
	}

	private static void setLocation(double lat, double lng) {
		// Both location permissions are granted before the fix is sent, so the app can read it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// GPS is enabled before simulateLocation, matching the provider the Location was built
		// with.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(location);
	}

	/**
	 * A public request of jurisdiction 1 put straight into the server's state.
	 */
	static String addServerRequest(String status, double lat, double lng) {
		Open010Server.Req r = new Open010Server.Req();
		// The id comes from nextId; the token, description and address all embed it, so each added
		// request is distinct.
		r.service_request_id = String.valueOf(nextId++);
		r.token = "TKL" + r.service_request_id;
		r.jurisdiction_id = "1";
		// Service POTHOLE, and account u2 rather than the logged-in u1, so the request is no one's
		// own and no one follows it.
		r.service_code = "POTHOLE";
		r.description = "Test request " + r.service_request_id;
		r.status = status;
		r.lat = lat;
		r.lng = lng;
		r.address = "Calle Test " + r.service_request_id;
		r.account_id = "u2";
		// Created and updated times are both now, so the request sorts and shows as new.
		r.requested_datetime = r.updated_datetime = new Date();
		synchronized (server) {
			server.requests.add(r);
		}
		return r.service_request_id;
	}

	/**
	 * A downward drag from the top of the view, as a pull to refresh.
	 */
	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		// The drag starts at y 5, just inside the top. It moves down by the view's full height 50
		// ms later and lifts at 100 ms; for a view 800 px tall, from 5 to 805.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 5 + view.getHeight(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5 + view.getHeight(), 0));
	}
}
