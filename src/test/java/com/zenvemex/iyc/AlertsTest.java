/*
 * Tests the alert screens: jurisdiction 1 with its two alerts A1 and A2, and the premium
 * jurisdiction Second Town (id 2) with alert categories. Lists are read as shown: titles lays the
 * ListView out so that its rows exist, and row indexes match list positions. openAlert builds the
 * pager itself from the intent the list started for a result, and receiveResult later plays the
 * return to the list. The seen and hidden flags are checked on the Alert entities in the database.
 * Tests that add alerts or categories to the server's JSON remove them in finally, so other tests
 * see the original data.
 */
package com.zenvemex.iyc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.activity.ImageViewActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertCategoriesActivity;
import com.zenvemex.iyc.activity.alert.AlertFragment;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.activity.alert.AlertsViewActivity;
import com.zenvemex.iyc.custom.SwipeableIfNeedViewPager;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.service.JurisdictionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alerts: the list (search, row actions), the alert pager, hiding, alert categories, and the
 * rules on the seen flag and the update broadcast.
 */
public class AlertsTest extends AppTestBase {

	/**
	 * Titles of the two alerts of jurisdiction 1; the list shows A2 above A1.
	 */
	private static final String A1 = "Road works on Calle Mayor";
	private static final String A2 = "Strong wind warning";

	@Test
	public void listShowsTheJurisdictionAlertsAndSearchFiltersByTitle() {
		AlertsListActivity list = openList(startHome());
		assertEquals(titles(list), listOf(A2, A1));

		EditText search = (EditText) list.findViewById(R.id.alertsSearchEditText);
		// The upper-case query still matches A1, so the title filter ignores case.
		search.setText("CALLE");
		waitFor("the filtered list", () -> titles(list).size() == 1);
		assertEquals(listOf(A1), titles(list));
		search.setText("");
		waitFor("the whole list", () -> titles(list).size() == 2);
	}

	@Test
	public void alertHiddenWhileSearchingStaysHiddenOnceTheSearchIsCleared() {
		AlertsListActivity list = openList(startHome());
		EditText search = (EditText) list.findViewById(R.id.alertsSearchEditText);
		search.setText("CALLE");
		waitFor("the filtered list", () -> titles(list).equals(listOf(A1)));
		// Hides A1 while the filter is active, so it is the only row shown.
		row(list, A1).findViewById(R.id.deleteButton).performClick();
		waitFor("the hidden row to go", () -> titles(list).isEmpty());
		search.setText("");
		waitFor("the whole list", () -> !titles(list).isEmpty());
		// Clearing the search must not bring back the alert hidden while filtering.
		assertEquals(listOf(A2), titles(list));
	}

	@Test
	public void rowActionsExpandOpenMapsCalendarShareAndHide() {
		AlertsListActivity list = openList(startHome());
		View a2 = row(list, A2);
		View a1 = row(list, A1);

		// Expanding shows the row's actions.
		a1.findViewById(R.id.togglePointsColored).performClick();
		// The toggle opens the row's expandable part, where the action buttons sit.
		assertEquals(View.VISIBLE, a1.findViewById(R.id.expandable).getVisibility());
		// a2 has neither address nor publish date.
		assertEquals(View.GONE, a2.findViewById(R.id.locationButton).getVisibility());
		assertEquals(View.GONE, a2.findViewById(R.id.calendarButton).getVisibility());

		a1.findViewById(R.id.locationButton).performClick();
		Intent maps = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The maps link uses the alert's coordinates as the destination and leaves the start
		// empty.
		assertEquals("http://maps.google.com/maps?saddr=&daddr=40.4172,-3.7045", maps.getDataString());

		a1.findViewById(R.id.calendarButton).performClick();
		Intent calendar = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals(A1, calendar.getStringExtra("title"));
		// The calendar event takes the alert's address as its location.
		assertEquals("Calle Mayor 10", calendar.getStringExtra("eventLocation"));

		a1.findViewById(R.id.shareButton).performClick();
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text starts with the title and ends with the fixed sign-off line.
		assertTrue(text, text.startsWith(A1) && text.endsWith("Sent with the Stand-in app"));

		a1.findViewById(R.id.deleteButton).performClick();
		waitFor("the hidden row to go", () -> titles(list).equals(listOf(A2)));
		// Hiding sets the flag on the stored alert, so it stays hidden when the list is rebuilt.
		assertTrue(Alert.getAlertWithId("a1").isHidden());
	}

	@Test
	public void rowOpensThePagerOnThatAlertAndMarksItSeen() {
		MainActivity main = startHome();
		AlertsListActivity list = openList(main);
		// The menu title counts unseen alerts: both alerts count before any is opened.
		assertEquals("Alerts (2 new)", alertsMenuTitle(main));
		assertEquals(View.VISIBLE, row(list, A1).findViewById(R.id.unread).getVisibility());

		AlertsViewActivity pager = openAlert(list, A1);
		// A1 is the second row, so the pager opens on item 1 and its title reads 2 of 2.
		assertEquals(1, ((SwipeableIfNeedViewPager) pager.findViewById(R.id.swipe_view)).getCurrentItem());
		assertEquals("Alert 2 of 2", pager.getSupportActionBar().getTitle().toString());
		// Opening marks only the alert shown, not the other pages.
		assertTrue(Alert.getAlertWithId("a1").isSeen());
		assertFalse(Alert.getAlertWithId("a2").isSeen());

		// Back on the list the dot is gone; the home menu counts one unseen alert.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		waitFor("the list reload", () -> row(list, A1).findViewById(R.id.unread).getVisibility() == View.GONE);
		assertEquals("Alerts (1 new)", alertsMenuTitle(main));
	}

	@Test
	public void pagerShowsDetailMapDirectionsCalendarLinksImageAndShare() {
		AlertsListActivity list = openList(startHome());
		AlertsViewActivity pager = openAlert(list, A1);
		View page = page(pager, A1);

		WebView description = (WebView) page.findViewById(R.id.descriptionTextView);
		// The description goes into a WebView, so the test reads the data last loaded into it.
		assertEquals("Calle Mayor is closed between numbers 1 and 20.",
				shadowOf(description).getLastLoadDataWithBaseURL().data);
		assertEquals("Calle Mayor 10", ((TextView) page.findViewById(R.id.address_text)).getText().toString());

		// The static map of the alert's place, with its marker.
		AlertFragment fragment = fragment(pager, page);
		com.google.android.gms.maps.SupportMapFragment map = (com.google.android.gms.maps.SupportMapFragment)
				fragment.getChildFragmentManager().findFragmentById(R.id.map_google);
		assertNotNull("no map", map);
		// Markers are added after the map is ready, so the test waits for the single marker.
		waitFor("the alert marker", () -> map.getMap().getMarkers().size() == 1);
		assertEquals(40.4172, map.getMap().getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals("Calle Mayor 10", map.getMap().getMarkers().get(0).getTitle());

		page.findViewById(R.id.map).performClick();
		// The map view links by the URL-encoded address, while the image over it links by
		// coordinates.
		assertEquals("http://maps.google.com/maps?saddr=&daddr=Calle%20Mayor%2010",
				shadowOf(pager).getNextStartedActivity().getDataString());
		page.findViewById(R.id.map_image_over).performClick();
		assertEquals("http://maps.google.com/maps?saddr=&daddr=40.4172,-3.7045",
				shadowOf(pager).getNextStartedActivity().getDataString());

		page.findViewById(R.id.calendar).performClick();
		Intent calendar = shadowOf(pager).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/event", calendar.getType());
		assertEquals(A1, calendar.getStringExtra("title"));

		// more_info link and the AlertLink rows.
		assertEquals(View.VISIBLE, page.findViewById(R.id.alertAdditionalInfoLinearLayout).getVisibility());
		List<String> links = new ArrayList<String>();
		LinearLayout linkList = (LinearLayout) page.findViewById(R.id.listView);
		for (int i = 0; i < linkList.getChildCount(); i++) {
			TextView link = (TextView) linkList.getChildAt(i).findViewById(R.id.alertLinkDescription);
			// Rows without a description view are skipped, so only the link rows are compared.
			if (link != null) {
				links.add(link.getText().toString());
			}
		}
		assertEquals(listOf("Detour map", "City guide"), links);

		// The image opens full screen; a tap closes it.
		page.findViewById(R.id.clickableImageView).performClick();
		ImageViewActivity image = next(pager, ImageViewActivity.class);
		// The full-screen image is loaded from the server's base URL.
		assertEquals(server.getBaseUrl() + "/images/alert_a1.png", image.getIntent().getStringExtra("url"));
		ImageView full = (ImageView) image.findViewById(R.id.fullImageView);
		waitFor("the image", () -> full.getDrawable() != null);
		full.performClick();
		// A tap on the full image closes its activity.
		assertTrue(image.isFinishing());

		shadowOf(pager).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(A1, share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Sent with the Stand-in app"));
	}

	@Test
	public void pagerOffersTheCalendarForAnAlertWithADateAndNoPublishDate() {
		AlertsViewActivity pager = openAlert(openList(startHome()), A2);
		View calendar = page(pager, A2).findViewById(R.id.calendar);
		assertEquals(View.VISIBLE, calendar.getVisibility());
		calendar.performClick();
		// 2015-03-07T00:00:00+0000, the alert's date
		assertEquals(1425686400000L, shadowOf(pager).getNextStartedActivity().getLongExtra("dtstart", 0));
	}

	@Test
	public void hidingInThePagerHidesThatAlertAndTheLastOneClosesThePager() {
		AlertsListActivity list = openList(startHome());
		AlertsViewActivity pager = openAlert(list, A1);

		// Hiding from the pager menu hides the alert on screen, leaves the other one, and keeps
		// the pager open at 1 of 1.
		shadowOf(pager).clickMenuItem(R.id.deleteAlertItem);
		assertTrue(Alert.getAlertWithId("a1").isHidden());
		assertFalse(Alert.getAlertWithId("a2").isHidden());
		assertEquals("Alert 1 of 1", pager.getSupportActionBar().getTitle().toString());
		assertFalse(pager.isFinishing());

		// Hiding the last remaining alert shows a toast and closes the pager.
		shadowOf(pager).clickMenuItem(R.id.deleteAlertItem);
		assertTrue(Alert.getAlertWithId("a2").isHidden());
		assertEquals("No more alerts", ShadowToast.getTextOfLatestToast());
		assertTrue(pager.isFinishing());

		// Back on the list, both hidden alerts are gone.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		waitFor("the empty list", () -> titles(list).isEmpty());
	}

	@Test
	public void updateBroadcastRefreshesTheList() {
		AlertsListActivity list = openList(startHome());
		JsonObject a3 = new JsonObject();
		a3.addProperty("alert_id", "a3");
		a3.addProperty("category_id", "c-weather");
		a3.addProperty("title", "Fog tonight");
		a3.addProperty("date", "2015-03-08T00:00:00+0000");
		// Adds a third alert to jurisdiction 1 on the server; finally removes it, so other tests
		// still find two.
		server.alerts.get("1").add(a3);
		try {
			// Reloads the alerts outside the list screen, and the open list must pick up the new
			// one without being reopened.
			JurisdictionService.loadAlerts(null);
			waitFor("the new alert in the list", () -> titles(list).contains("Fog tonight"));
		} finally {
			server.alerts.get("1").remove(a3);
		}
	}

	/**
	 * Second Town has premium alerts (so marked in the shipped database): its list shows each
	 * alert's category and leads to the categories screen, and the alert pager lists "all" and the
	 * subscribed categories.
	 */
	@Test
	public void premiumJurisdictionChoosesItsAlertCategories() {
		// Waits for one category and the single alert of Second Town.
		AlertsListActivity list = secondTownAlerts(1, "Water cut");
		assertEquals("General", ((TextView) row(list, "Water cut").findViewById(R.id.alertCategoryNameTextViewTextView)).getText().toString());

		View categoriesButton = list.findViewById(R.id.alertCategoriesButton);
		assertEquals(View.VISIBLE, categoriesButton.getVisibility());
		categoriesButton.performClick();
		AlertCategoriesActivity screen = next(list, AlertCategoriesActivity.class);
		ListView listView = (ListView) screen.findViewById(R.id.alertCategoriesListView);
		View general = null;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			if ("General".equals(((TextView) child.findViewById(R.id.alertCategoryNameTextView)).getText().toString())) {
				general = child;
			}
		}
		assertNotNull("no General row", general);
		// The General category starts subscribed, so the click below turns it off.
		assertTrue(subscribed("c2-general"));

		// Clicking the row toggles both the subscription and its checkbox.
		general.performClick();
		assertFalse(subscribed("c2-general"));
		assertFalse(((android.widget.CheckBox) general.findViewById(R.id.alertCategoryCheckBox)).isChecked());
		screen.findViewById(R.id.button_create_stand).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Plays the OK return to the list, as the categories screen just finished with RESULT_OK.
		shadowOf(list).receiveResult(new Intent(list, AlertCategoriesActivity.class), Activity.RESULT_OK, null);

		// Only "all" is left in the pager's category list.
		assertEquals(1, openAlert(list, "Water cut").getSupportActionBar().getNavigationItemCount());

		// A visit without a change is cancelled.
		AlertCategoriesActivity again = Robolectric.buildActivity(AlertCategoriesActivity.class).setup().get();
		again.findViewById(R.id.button_create_stand).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	/**
	 * With a newer alert of another category, a picked category's pager shares the alert it shows.
	 */
	@Test
	public void premiumPagerSharesTheAlertOfThePickedCategory() {
		JsonObject works = worksCategory();
		JsonObject bridge = new JsonObject();
		bridge.addProperty("alert_id", "a22");
		bridge.addProperty("category_id", "c2-works");
		bridge.addProperty("title", "Bridge closed");
		bridge.addProperty("alert_description", "<p>Use the ford.</p>");
		bridge.addProperty("date", "2015-03-10T07:00:00+0000");
		// Adds the Works category and a newer alert in it; finally removes both.
		server.alertCategories.get("2").getAsJsonArray("children").add(works);
		server.alerts.get("2").add(bridge);
		try {
			// Bridge closed is listed first, and the pager is opened on it.
			AlertsViewActivity pager = openAlert(secondTownAlerts(2, "Bridge closed", "Water cut"), "Bridge closed");
			// Item 0 is "all"; the subscribed categories follow
			assertEquals("General", ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed().get(0).getName());
			// Picking item 1, the General category, leaves only its alerts in the pager, so
			// sharing uses Water cut.
			pager.onNavigationItemSelected(1, 0);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			shadowOf(pager).clickMenuItem(R.id.action_share);
			assertEquals("Water cut", shadowOf(pager).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
		} finally {
			server.alertCategories.get("2").getAsJsonArray("children").remove(works);
			server.alerts.get("2").remove(bridge);
		}
	}

	/**
	 * A picked category without alerts leaves the pager empty: share and hide have no alert to act on.
	 */
	@Test
	public void premiumPagerOfACategoryWithoutAlertsSharesAndHidesNothing() {
		JsonObject works = worksCategory();
		server.alertCategories.get("2").getAsJsonArray("children").add(works);
		try {
			AlertsViewActivity pager = openAlert(secondTownAlerts(2, "Water cut"), "Water cut");
			// Item 0 is "all"; Works follows General
			assertEquals("Works", ApplicationController.getCurrentJurisdiction().getAlertCategoriesSubscribed().get(1).getName());
			// Item 2 is Works, which has no alert in Second Town in this test.
			pager.onNavigationItemSelected(2, 0);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Clearing earlier started activities makes the null check below show that share
			// started nothing.
			shadowOf(pager).clearNextStartedActivities();
			shadowOf(pager).clickMenuItem(R.id.action_share);
			assertEquals(null, shadowOf(pager).getNextStartedActivity());
			shadowOf(pager).clickMenuItem(R.id.deleteAlertItem);
			assertFalse(pager.isFinishing());
			// Hiding with an empty pager must leave Second Town's one alert stored as it was.
			assertEquals("none hidden", 1, Alert.getAlertsWithJurisdictionId("2").size());
		} finally {
			server.alertCategories.get("2").getAsJsonArray("children").remove(works);
		}
	}

	// Helpers

	/**
	 * Second Town picked from the home screen, once it has this many alert categories, and its
	 * alerts list once it shows these titles.
	 */
	private AlertsListActivity secondTownAlerts(final int categories, String... titles) {
		MainActivity main = startHome();
		// The first city's loads end first: an alert load that ends after the switch marks the new
		// city's alerts fresh.
		finishBackgroundWork();
		// Runs the work posted to the main looper before the jurisdiction is switched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pickJurisdiction(main, "Second Town");
		// Waits until the current jurisdiction is Second Town and its category count matches, so
		// the list opens with the new city's data.
		waitFor("the alert categories of Second Town", () -> "2".equals(ApplicationController.getCurrentJurisdiction().getJurisdiction_id())
				&& ApplicationController.getCurrentJurisdiction().getAlertCategories().size() == categories);
		shadowOf(main).clickMenuItem(R.id.action_alerts);
		final AlertsListActivity list = next(main, AlertsListActivity.class);
		waitFor("the alerts", () -> titles(list).equals(listOf(titles)));
		return list;
	}

	private static AlertsListActivity openList(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_alerts);
		final AlertsListActivity list = next(main, AlertsListActivity.class);
		// Jurisdiction 1 has two alerts, and the list is ready once both rows are laid out.
		waitFor("the alerts", () -> titles(list).size() == 2);
		return list;
	}

	private static AlertsViewActivity openAlert(AlertsListActivity list, String title) {
		ListView listView = (ListView) list.findViewById(R.id.alertsListView);
		// The index in titles equals the ListView child index, as long as the laid-out rows start
		// at position 0.
		int position = titles(list).indexOf(title);
		listView.performItemClick(listView.getChildAt(position), position, 0);
		// peek leaves the started-for-result intent in place, so later receiveResult calls can use
		// it.
		Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
		assertEquals(AlertsViewActivity.class.getName(), intent.getComponent().getClassName());
		// The pager is built here from the intent, because the list only records the start.
		AlertsViewActivity pager = Robolectric.buildActivity(AlertsViewActivity.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return pager;
	}

	/** Titles of the list's rows as shown. */
	private static List<String> titles(AlertsListActivity list) {
		ListView listView = (ListView) list.findViewById(R.id.alertsListView);
		// Measuring and laying out at 480 by 1600 pixels makes the ListView create its rows; rows
		// that do not fit are left out.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 1600);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			titles.add(((TextView) listView.getChildAt(i).findViewById(R.id.textView_title)).getText().toString());
		}
		return titles;
	}

	private static View row(AlertsListActivity list, String title) {
		int position = titles(list).indexOf(title);
		assertTrue("no row " + title, position >= 0);
		return ((ListView) list.findViewById(R.id.alertsListView)).getChildAt(position);
	}

	/** The pager page that shows the alert with this title. */
	private static View page(AlertsViewActivity pager, String title) {
		ViewGroup swipe = (ViewGroup) pager.findViewById(R.id.swipe_view);
		for (int i = 0; i < swipe.getChildCount(); i++) {
			// Pages without a title view are skipped instead of failing the cast.
			TextView text = (TextView) swipe.getChildAt(i).findViewById(R.id.text_title);
			if (text != null && title.equals(text.getText().toString())) {
				return swipe.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	private static AlertFragment fragment(AlertsViewActivity pager, View page) {
		for (android.support.v4.app.Fragment f : pager.getSupportFragmentManager().getFragments()) {
			// Matches the fragment by its root view, since the pager holds one fragment per page.
			if (f instanceof AlertFragment && f.getView() == page) {
				return (AlertFragment) f;
			}
		}
		throw new AssertionError("no fragment for the page");
	}

	private static String alertsMenuTitle(MainActivity main) {
		// Rebuilding the menu and idling the looper makes the title show the current unseen count.
		main.supportInvalidateOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(main).getOptionsMenu().findItem(R.id.action_alerts).getTitle().toString();
	}

	private static boolean subscribed(String categoryId) {
		for (AlertCategory category : ApplicationController.getCurrentJurisdiction().getAlertCategories()) {
			if (category.getCategory_id().equals(categoryId)) {
				// Returns the flag of the first category with this id; an unknown id fails the
				// test.
				return category.isSubscribed();
			}
		}
		throw new AssertionError("no category " + categoryId);
	}

	private static List<String> listOf(String... values) {
		List<String> list = new ArrayList<String>();
		for (String value : values) {
			list.add(value);
		}
		return list;
	}

	/** A category "Works" for Second Town, with no sub-categories. */
	private static JsonObject worksCategory() {
		// Uses the same JSON keys as the server's categories, with an empty children array.
		JsonObject works = new JsonObject();
		works.addProperty("category_id", "c2-works");
		works.addProperty("name", "Works");
		works.add("children", new JsonArray());
		return works;
	}
}
