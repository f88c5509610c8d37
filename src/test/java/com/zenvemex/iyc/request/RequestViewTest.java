/*
 * Drives a single request's screen end to end: details, photo gallery, map, comments, and the
 * follow, support and complain buttons. Tests reach the screen as a user would, through
 * openRequest, and openRow waits for network loading only when the stored copy is old enough that
 * the screen will fetch again. It tells the fetch has happened by comparing the server's call
 * counts for the details and comments paths before and after the tap. Actions are checked both in
 * button labels and in the server's follows, supports, complaints and comments. Server and
 * database edits that would leak are undone in finally blocks.
 */
package com.zenvemex.iyc.request;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zenvemex.iyc.AppTestBase;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.request.GalleryActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.fragment.CustomSupportMapFragment;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One request's screen: info, photos, map, comments, and following, supporting and complaining,
 * against the stand-in server.
 */
public class RequestViewTest extends AppTestBase {

	@Test
	public void viewARequestWithPhotosMapAndComments() {
		MainActivity main = startHome();
		RequestViewActivity view = openRequest(main, "101");
		// The title is request_view_title formatted with the request id.
		assertEquals(view.getString(R.string.request_view_title, "101"), view.getSupportActionBar().getTitle());
		assertEquals("Deep pothole in front of the bakery", text(view, R.id.textView4));
		assertEquals("Calle Mayor 1 (Stand-in City)", text(view, R.id.textView_address));
		// The expected status text comes from the model's own getStatusString, so the test follows
		// its mapping and not a fixed word.
		assertEquals(view.request.getStatusString(view.getResources()), text(view, R.id.button_status));
		// The support label carries the count, 1 here.
		assertEquals(view.getString(R.string.request_view_support_title, 1), text(view, R.id.button_support));

		// The photo thumbnail opens the gallery with the request's photo
		assertEquals(View.VISIBLE, view.findViewById(R.id.images).getVisibility());
		view.findViewById(R.id.images_slide).performClick();
		GalleryActivity gallery = next(view, GalleryActivity.class);
		final ViewPager photos = (ViewPager) gallery.findViewById(R.id.galleryPager);
		assertEquals(1, photos.getAdapter().getCount());
		// The photo loads asynchronously, so this waits until the single page exists and its
		// ImageView has a drawable.
		waitFor("the photo", () -> photos.getChildCount() == 1 && ((ImageView) photos.getChildAt(0)).getDrawable() != null);

		// The map shows the request's place, in one map however often the details reloaded
		List<Fragment> maps = view.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
		// Exactly one map child fragment; a second load that added its own map would make this 2.
		assertEquals(1, maps.size());
		CustomSupportMapFragment mapFragment = (CustomSupportMapFragment) maps.get(0);
		final GoogleMap map = mapFragment.getMap();
		waitFor("the marker", () -> map.getMarkers().size() == 1);
		// Positions are doubles, so they are compared within 1e-9.
		assertEquals(40.417, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(-3.704, map.getMarkers().get(0).getPosition().longitude, 1e-9);

		// Comments tab (the service is social) with the server's comments
		assertEquals(View.VISIBLE, view.findViewById(R.id.tabsLinearLayout).getVisibility());
		// The tab label carries the number of comments the server holds for 101, which is 2.
		assertEquals(view.getString(R.string.request_view_tab_comments, 2), text(view, R.id.commentsTabTV));
		view.findViewById(R.id.commentsTabTV).performClick();
		// Page 1 of the content pager is the comments page.
		assertEquals(1, ((ViewPager) view.findViewById(R.id.content_pager_request_view)).getCurrentItem());
		ListView comments = (ListView) view.findViewById(R.id.listView);
		View row = comments.getAdapter().getView(0, null, comments);
		assertEquals("I nearly fell off my bike here.", ((TextView) row.findViewById(R.id.textView_comment)).getText().toString());
		assertEquals("bob", ((TextView) row.findViewById(R.id.textView_nick)).getText().toString());

		// A request of a service that is not social, without photos: info only
		view = openRequest(main, "103");
		assertEquals("Graffiti on the school wall", text(view, R.id.textView4));
		assertEquals(View.GONE, view.findViewById(R.id.tabsLinearLayout).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.images).getVisibility());
	}

	@Test
	public void readAndAddComments() {
		// A new request starts with no comments, so the counts below do not depend on comments
		// left by other tests.
		final String id = RequestListsTest.addServerRequest("open", 40.419, -3.702);
		MainActivity main = startHome();
		RequestViewActivity view = openRequest(main, id);
		// Logged out: no input area
		assertEquals(View.GONE, view.findViewById(R.id.relativeLayout).getVisibility());

		logIn("ana@example.com", "secret1");
		// The screen is reopened after logging in, since the input area was hidden when the screen
		// opened logged out.
		view = openRequest(main, id);
		assertEquals(View.VISIBLE, view.findViewById(R.id.relativeLayout).getVisibility());
		EditText input = (EditText) view.findViewById(R.id.newCommentET);
		Button send = (Button) view.findViewById(R.id.sendCommentButton);

		// Ten characters are too short
		input.setText("Too short!");
		send.performClick();
		// The short text is refused with a dialog, before anything reaches the server.
		assertEquals(view.getString(R.string.error_comments_short), latestAlertMessage());

		final String comment = "The hole is now a metre wide.";
		input.setText(comment);
		send.performClick();
		final ListView comments = (ListView) view.findViewById(R.id.listView);
		// Sending is asynchronous, so this waits until the list holds the one comment.
		waitFor("the comment", () -> comments.getAdapter().getCount() == 1);
		assertEquals(comment, ((RequestComment) comments.getAdapter().getItem(0)).getComment());
		// The input is cleared once the comment is accepted.
		assertEquals("", input.getText().toString());
		assertEquals(view.getString(R.string.request_view_tab_comments, 1), text(view, R.id.commentsTabTV));
		synchronized (server) {
			// The newest server comment must be this one, tied to the request and account u1.
			Open010Server.Comment sent = server.comments.get(server.comments.size() - 1);
			assertEquals(id, sent.service_request_id);
			assertEquals("u1", sent.account_id);
			assertEquals(comment, sent.description);
		}

		// Logged out meanwhile: the send button only tells so
		ConfigurationService.logoutUser();
		input.setText("Another comment, long enough.");
		send.performClick();
		assertEquals(view.getString(R.string.error_comments_only_auth_users), latestAlertMessage());

		// A request stored without a token takes no comments
		logIn("ana@example.com", "secret1");
		RequestListActivity list = RequestListsTest.openList(main, id);
		ContentValues noToken = new ContentValues();
		noToken.putNull(Request.COLUMN_TOKEN);
		// The local copy loses its token while the server's copy keeps it.
		ApplicationController.getDatabaseInstance().update(Request.TABLE_NAME, noToken, Request.COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{id});
		// The list just loaded the request, so the stored copy is fresh and openRow does not wait
		// for a reload.
		view = openRow(list, id);
		int before = server.comments.size();
		((EditText) view.findViewById(R.id.newCommentET)).setText("A comment that is long enough.");
		view.findViewById(R.id.sendCommentButton).performClick();
		assertEquals(view.getString(R.string.error_comments_no_allow), latestAlertMessage());
		// The refused send must leave the server's comment count unchanged.
		assertEquals(before, server.comments.size());
	}

	@Test
	public void followSupportAndComplain() {
		final String id = RequestListsTest.addServerRequest("progress", 40.421, -3.701);
		MainActivity main = startHome();
		RequestViewActivity view = openRequest(main, id);
		// Logged out, each of the three buttons shows the same only_auth dialog.
		for (int button : new int[]{R.id.button_follow, R.id.button_support, R.id.complainButton}) {
			view.findViewById(button).performClick();
			assertEquals(view.getString(R.string.only_auth), latestAlertMessage());
		}

		logIn("ana@example.com", "secret1");
		view = openRequest(main, id);
		// Each press waits until the label shows the count of 1, which means the server's answer
		// has arrived.
		press(view, R.id.button_follow, view.getString(R.string.request_view_follow_title, 1));
		press(view, R.id.button_support, view.getString(R.string.request_view_support_title, 1));
		press(view, R.id.complainButton, view.getString(R.string.request_view_complaint_title, 1));
		synchronized (server) {
			// Account u1 must now be in the follower, supporter and complainer sets of the new
			// request.
			assertTrue(server.follows.get(id).contains("u1"));
			assertTrue(server.supports.get(id).contains("u1"));
			assertTrue(server.complaints.get(id).contains("u1"));
		}

		// Once done, each button says so
		view.findViewById(R.id.button_follow).performClick();
		assertEquals(view.getString(R.string.request_view_already_followed), latestAlertMessage());
		view.findViewById(R.id.button_support).performClick();
		assertEquals(view.getString(R.string.request_view_already_supported), latestAlertMessage());
		view.findViewById(R.id.complainButton).performClick();
		assertEquals(view.getString(R.string.error_already_complainted), latestAlertMessage());
	}

	/**
	 * After a rotation, a reload of a stored copy older than five minutes shows on the pages the
	 * system restored.
	 */
	@Test
	public void rotatedScreenShowsTheReload() {
		RequestListActivity list = RequestListsTest.openList(startHome(), "101");
		ListView rows = (ListView) list.findViewById(R.id.requestsListListView);
		rows.getAdapter().getView(RequestListsTest.ids(rows).indexOf("101"), null, rows).findViewById(R.id.included).performClick();
		// The view is built through a controller from the intent the row tap started, so it can be
		// recreated below.
		ActivityController<RequestViewActivity> controller = Robolectric.buildActivity(RequestViewActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		final ProgressBar loading = (ProgressBar) controller.get().findViewById(R.id.progressBar);
		// The wait ends once the stored copy was reloaded within five minutes and the progress bar
		// is hidden, so the first load is over.
		waitFor("the request details", () -> Utils.minutesSinceDate(Request.getRequestWithId("101").getReloaded_at()) < 5
				&& loading.getVisibility() == View.GONE);

		// The server's record is changed in place; its old status is kept and put back in finally.
		Open010Server.Req onServer = serverRequest("101");
		String status = onServer.status;
		onServer.status = "progress";
		try {
			ContentValues old = new ContentValues();
			// A reloaded_at of 0 makes the stored copy look far older than five minutes, so the
			// recreated screen must fetch again.
			old.put(Request.COLUMN_RELOADED_AT, 0);
			ApplicationController.getDatabaseInstance().update(Request.TABLE_NAME, old, Request.COLUMN_SERVICE_REQUEST_ID + " = ?", new String[]{"101"});
			final RequestViewActivity view = controller.recreate().get();
			// Both the model and the status button must show the new status, on the pages the
			// system restored.
			waitFor("the new status", () -> "progress".equals(view.request.getStatus())
					&& view.request.getStatusString(view.getResources()).equals(text(view, R.id.button_status)));
		} finally {
			onServer.status = status;
		}
	}

	@Test
	public void anUnknownRequestSaysSoAndCloses() {
		startHome();
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), RequestViewActivity.class)
				.putExtra(RequestViewActivity.SERVICE_REQUEST_ID, "9999");
		RequestViewActivity view = Robolectric.buildActivity(RequestViewActivity.class, tap).setup().get();
		assertEquals(view.getString(R.string.error_request_not_found), latestAlertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button posts its work; idling the main looper runs it before finishing is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
	}

	// Helpers

	/**
	 * Opens a request as a user would: the list of all requests, then its row.
	 */
	private static RequestViewActivity openRequest(MainActivity main, String id) {
		// The list is opened waiting for id, so its row exists when openRow looks for it.
		return openRow(RequestListsTest.openList(main, id), id);
	}

	private static RequestViewActivity openRow(RequestListActivity list, final String id) {
		ListView rows = (ListView) list.findViewById(R.id.requestsListListView);
		// Details (and comments) are fetched when the stored copy was not reloaded lately
		Request stored = Request.getRequestWithId(id);
		// Only a copy more than five minutes old counts as stale; exactly five does not.
		boolean stale = Utils.minutesSinceDate(stored.getReloaded_at()) > 5;
		// The comments path uses the stored token, matching the path the screen requests.
		final String details = "/api/requests/" + id + ".json", comments = "/api/requests_comments/" + stored.getToken() + ".json";
		// Call counts are taken before the tap, so any later rise is caused by this opening.
		final int detailCalls = calls(details), commentCalls = calls(comments);
		rows.getAdapter().getView(RequestListsTest.ids(rows).indexOf(id), null, rows).findViewById(R.id.included).performClick();
		RequestViewActivity view = next(list, RequestViewActivity.class);
		final ProgressBar loading = (ProgressBar) view.findViewById(R.id.progressBar);
		if (stale) {
			// Without a progress bar a details call is enough; with one, the comments call must
			// have happened and the bar must be hidden.
			waitFor("the request details", () -> loading == null ? calls(details) > detailCalls
					: calls(comments) > commentCalls && loading.getVisibility() == View.GONE);
		}
		return view;
	}

	/**
	 * Clicks an action button of a logged-in user and waits until it shows the server's new count.
	 */
	private static void press(RequestViewActivity view, int button, final String label) {
		final Button b = (Button) view.findViewById(button);
		b.performClick();
		// The label is compared in full, so the wait ends only when the server's new count
		// appears.
		waitFor(label, () -> label.equals(b.getText().toString()));
	}

	private static String text(RequestViewActivity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
