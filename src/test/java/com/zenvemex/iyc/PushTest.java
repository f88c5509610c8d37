/*
 * Feeds the app push messages by broadcasting the receive action to its own package, then checks
 * the notification that follows and the screen its tap intent starts. send() broadcasts and idles
 * the main looper. push() records the posted notifications, sends, waits for exactly one more and
 * returns the new one. open() checks that the saved tap intent names the expected activity, then
 * starts it. Tests that change the server's request data restore it in finally.
 */
package com.zenvemex.iyc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertViewNotificationActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestViewActivity;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages, sent as the push service would (a broadcast to the manifest's receiver),
 * post their notification, and each notification opens its screen.
 */
public class PushTest extends AppTestBase {

	@Test
	public void requestUpdateOpensTheRequest() {
		MainActivity main = startHome();
		// The request is stored once the user has seen the request list.
		shadowOf(main).clickMenuItem(R.id.action_requests);
		next(main, RequestListActivity.class);
		// Polls the database until the list's load has stored request 101.
		waitFor("the requests", () -> Request.getRequestWithId("101") != null);

		// The server's copy of 101 is switched to progress, and its old status is kept so finally
		// can restore it for other tests.
		Open010Server.Req onServer = serverRequest("101");
		String status = onServer.status;
		onServer.status = "progress";
		try {
			Notification notification = push("request", "101", "Your request is in progress");
			assertEquals("Request update", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Your request is in progress", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			final RequestViewActivity view = open(notification, RequestViewActivity.class);
			assertEquals("101", view.request.getService_request_id());
			assertEquals("Request 101", view.getSupportActionBar().getTitle());
			// The stored copy predates the change: the screen asks the server for the news.
			waitFor("the new status", () -> "progress".equals(view.request.getStatus()));
		} finally {
			onServer.status = status;
		}
	}

	@Test
	public void alertOpensTheAlert() {
		startHome();
		// An alert push with no message still posts a titled notification.
		Notification notification = push("alert", "a1", null);
		assertEquals("Alert", notification.extras.getString(Notification.EXTRA_TITLE));

		AlertViewNotificationActivity view = open(notification, AlertViewNotificationActivity.class);
		List<Alert> alerts = Alert.getAlertsWithJurisdictionId("1");
		ViewPager pager = (ViewPager) view.findViewById(R.id.swipe_view);
		// The pager opens at the pushed alert's index in jurisdiction 1's alert list.
		assertEquals("a1", alerts.get(pager.getCurrentItem()).getAlert_id());
		// instantiateItem returns the fragment for the current item; its view carries the alert's
		// title.
		Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
		assertEquals("Road works on Calle Mayor", ((TextView) page.getView().findViewById(R.id.text_title)).getText().toString());
		assertTrue("the opened alert counts as seen", Alert.getAlertWithId("a1").isSeen());
	}

	@Test
	public void commentOnAFollowedRequestOpensItsComments() {
		startHome();
		logIn("ana@example.com", "secret1");
		// 102 is not ana's own request but one she follows: found after the second load.
		Notification notification = push("comment", "102", null);
		assertEquals("New comment", notification.extras.getString(Notification.EXTRA_TITLE));

		RequestViewActivity view = open(notification, RequestViewActivity.class);
		assertEquals("102", view.request.getService_request_id());
		// Page 1 of the request pager is the comments page.
		assertEquals("opens on the comments page", 1, ((ViewPager) view.findViewById(R.id.content_pager_request_view)).getCurrentItem());
	}

	@Test
	public void pushesForTwoRequestsEachOpenTheirOwnRequest() {
		startHome();
		logIn("ana@example.com", "secret1");
		// Two pushes of the same kind are sent back to back; the earlier notification must keep
		// its own service_request_id rather than take the later request's id.
		Notification update = push("request", "101", "In progress");
		push("request", "102", "Solved");
		assertEquals("101", requestOf(update));
		// 104 is ana's own request, 102 one she follows
		Notification comment = push("comment", "104", null);
		push("comment", "102", null);
		assertEquals("104", requestOf(comment));
	}

	@Test
	public void newsOpensHomeAndUnknownKindsPostNothing() {
		startHome();
		Notification notification = push("news", "n7", "New bike lanes");
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		// getSavedIntent reads the intent the PendingIntent wraps without starting anything.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		// send() is used instead of push() because push() would wait for a notification that never
		// comes; the count must stay the same.
		int before = notifications().size();
		send("survey", "9", "Tell us");
		assertEquals(before, notifications().size());
	}

	private static ShadowNotificationManager notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Sends the push broadcast as the push service does: to the app's package, not to a class.
	 */
	private static void send(String type, String id, String msg) {
		Context app = RuntimeEnvironment.getApplication();
		// The category and the package both name the app's package, and setPackage limits delivery
		// to receivers in this app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(app.getPackageName());
		push.setPackage(app.getPackageName());
		push.putExtra("type", type);
		push.putExtra("id", id);
		push.putExtra("msg", msg);
		push.putExtra("jurisdiction_id", "1");
		app.sendBroadcast(push);
		// Idling runs the receiver's main-thread work before the caller looks for notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends the message and waits for the one notification it posts (some kinds load from the
	 * server first).
	 */
	private static Notification push(String type, String id, String msg) {
		// The earlier notifications are kept so that removeAll, run after the count has grown by
		// one, leaves only the new one.
		final List<Notification> before = notifications().getAllNotifications();
		send(type, id, msg);
		waitFor("the " + type + " notification", () -> notifications().size() == before.size() + 1);
		List<Notification> all = notifications().getAllNotifications();
		all.removeAll(before);
		Notification notification = all.get(0);
		assertNotNull(notification.contentIntent);
		return notification;
	}

	private static String requestOf(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("service_request_id");
	}

	/**
	 * Taps the notification: starts what its content intent names.
	 */
	private static <T extends Activity> T open(Notification notification, Class<T> type) {
		// The tap intent is checked before it is used to build and set up the activity.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(type.getName(), tap.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, tap).setup().get();
		// Idling lets work the screen posted during setup run before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
