/*
 * Drives the app's launch and home screen against the shared Open010Server from AppTestBase,
 * building activities with Robolectric and waiting on the main looper for the answers of the app's
 * server calls. The helpers at the end read the home grid by building each adapter row view, tap a
 * button by its label, and find the retry dialog of a failed start-up load. The tests that edit
 * the server's jurisdictions or failures put them back in a finally block, since the server object
 * is kept for the whole run and later tests expect its seeded data.
 */
package com.zenvemex.iyc;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.LaunchScreenActivity;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.activity.help.FAQActivity;
import com.zenvemex.iyc.activity.help.HowActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.activity.news.NewsMainActivity;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestNearListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the home screen: splash, start-up load, first run, home buttons, menu,
 * jurisdiction and language pickers, load failures.
 */
public class HomeTest extends AppTestBase {

	/**
	 * The home button labels of jurisdiction 1 in grid order; the language test expects the same
	 * list after its restart.
	 */
	static final List<String> J1_BUTTONS = Arrays.asList("CALL 010", "CITY HELP", "POINTS OF INTEREST", "CITY GUIDE", "PARKING APP");

	@Test
	public void launchLeadsToTheHomeScreenOfTheSeededJurisdiction() {
		// A saved jurisdiction id skips the first run; without one the home screen goes to
		// how-it-works instead, as firstLogin relies on.
		ApplicationController.saveCurrentJurisdictionId("1");
		LaunchScreenActivity splash = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
		// The splash finishes itself, and next then reads the home screen it started and asserts
		// its class.
		waitFor("the end of the splash", splash::isFinishing);
		MainActivity main = next(splash, MainActivity.class);
		waitFor("the home buttons", () -> !labels(main).isEmpty());

		assertEquals(J1_BUTTONS, labels(main));
		assertEquals("Stand-in City", main.getSupportActionBar().getTitle().toString());
		assertEquals(Color.parseColor("#1A7F3C"), ((ColorDrawable) grid(main).getBackground()).getColor());
		// The last dialog created is the wait dialog of the load, which must be dismissed once the
		// buttons show.
		assertFalse("the wait dialog stays", ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The other kinds of home button (web, points, file, web app) are opened in ViewersTest.
	 */
	@Test
	public void phoneButtonOpensTheDialer() {
		// click returns the intent the tapped button started; a phone button sends ACTION_DIAL
		// with a tel: URI of its number.
		Intent dial = click(startHome(), "CALL 010");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010", dial.getDataString());
	}

	@Test
	public void menuOpensTheScreensTheModulesAllow() {
		MainActivity main = startHome();
		// The alerts load after the home; its broadcast refreshes the menu.
		waitFor("the unseen alerts in the menu", () -> "Alerts (2 new)".equals(item(main, R.id.action_alerts).getTitle().toString()));

		// items and screens are parallel arrays: the menu item at index i must be visible and
		// start the screen at the same index. getNextStartedActivity removes the intent it
		// returns, so each pass reads only what its own click started.
		int[] items = {R.id.action_new_request, R.id.action_requests, R.id.action_requests_near, R.id.action_news,
				R.id.action_alerts, R.id.action_profile, R.id.action_faq, R.id.action_how, R.id.action_terms};
		Class<?>[] screens = {NewRequestActivity.class, RequestListActivity.class, RequestNearListActivity.class, NewsMainActivity.class,
				AlertsListActivity.class, LoginActivity.class, FAQActivity.class, HowActivity.class, TermsActivity.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(screens[i].getSimpleName(), item(main, items[i]).isVisible());
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The jurisdiction and language items open dialogs, not screens, so only their visibility
		// is checked here.
		assertTrue(item(main, R.id.action_jurisdiction).isVisible());
		assertTrue(item(main, R.id.action_language).isVisible());
	}

	@Test
	public void pickingTheOtherJurisdictionReloadsTheHomeWithItsButtons() {
		MainActivity main = startHome();
		pickJurisdiction(main, "Second Town");
		// Picking a row closes the jurisdiction list and shows the wait dialog with its loading
		// message while the other jurisdiction loads.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Loading city…", ((TextView) wait.findViewById(R.id.loadingMessageTextView)).getText().toString());
		// Once the grid shows only the Second Town button, the current jurisdiction, title and
		// grid colour must have switched to jurisdiction 2 and the wait dialog be gone.
		waitFor("the other jurisdiction's buttons", () -> labels(main).equals(Arrays.asList("TOWN HALL")));
		assertFalse("the wait dialog stays", wait.isShowing());
		assertEquals("2", ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
		assertEquals("Second Town", main.getSupportActionBar().getTitle().toString());
		assertEquals(Color.parseColor("#2C3E90"), ((ColorDrawable) grid(main).getBackground()).getColor());
		// Second Town has no news module.
		waitFor("the menu of Second Town", () -> !item(main, R.id.action_news).isVisible());
		// Only the module Second Town lacks is hidden; the requests item stays.
		assertTrue(item(main, R.id.action_requests).isVisible());
		// A number that has "tel" already is dialled as it is.
		assertEquals("tel:976000000", click(main, "TOWN HALL").getDataString());
	}

	@Test
	public void languagePickerRestartsTheHomeInTheChosenLanguage() {
		MainActivity main = startHome();
		shadowOf(main).clickMenuItem(R.id.action_language);
		RadioGroup languages = (RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radiogroup);
		// Index 1 of the radio group is taken as the Spanish choice; the text check guards that
		// order.
		RadioButton spanish = (RadioButton) languages.getChildAt(1);
		assertEquals("Español", spanish.getText().toString());
		spanish.performClick();

		// Choosing a language finishes the current home and starts a new one. The choice is stored
		// at once, but the old activity keeps its locale; only the restarted one, marked by the
		// changed_language extra, runs in Spanish.
		assertTrue(main.isFinishing());
		assertEquals("es", ApplicationController.getCurrentGsonLanguage().getValue());
		assertNotEquals("es", main.getResources().getConfiguration().locale.getLanguage());
		MainActivity restarted = next(main, MainActivity.class);
		assertTrue(restarted.getIntent().getBooleanExtra("changed_language", false));
		assertEquals("es", restarted.getResources().getConfiguration().locale.getLanguage());
		// The restarted home loads the same jurisdiction, and its labels come out the same as
		// before.
		waitFor("the home buttons", () -> labels(restarted).equals(J1_BUTTONS));
	}

	@Test
	public void firstRunGoesThroughHowAndFirstLoginAndTheEmailChoiceOpensTheLogin() {
		// firstLogin walks the first run up to the first-login screen. The email choice opens a
		// home screen that starts the login only after it has loaded, so the test first peeks,
		// which leaves the intent queued, and then takes it.
		FirstLoginActivity firstLogin = firstLogin();
		firstLogin.findViewById(R.id.connectWithEmailButton).performClick();
		MainActivity home = next(firstLogin, MainActivity.class);
		waitFor("the login screen", () -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(J1_BUTTONS, labels(home));
	}

	@Test
	public void howItWorksTurnedKeepsItsPages() {
		// Without a saved jurisdiction the home finishes and starts how-it-works. recreate
		// destroys and rebuilds that screen, and after the looper runs the fragment work the
		// pager's first page must still show its title.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the first-run screens", main::isFinishing);
		HowActivity how = Robolectric.buildActivity(HowActivity.class, shadowOf(main).getNextStartedActivity()).setup().recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) how.findViewById(R.id.content_pager);
		// instantiateItem returns the fragment the adapter holds for position 0.
		Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 0);
		assertEquals(how.getString(R.string.how_title_1), ((TextView) page.getView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aServerThatIsDownLeadsToTheRetryDialogAndRetryLoads() throws Exception {
		// Binding port 0 and closing the socket yields a loopback port with nothing listening, so
		// the start-up load fails.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		ApplicationController.getDefaultData().setServer_url("http://localhost:" + socket.getLocalPort());
		ApplicationController.saveCurrentJurisdictionId("1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The failed load leaves the retry dialog up and the grid empty.
		final Dialog dialog = retryDialog(main);
		assertTrue(labels(main).isEmpty());

		// Pointing the app back at the server before tapping retry lets the second load succeed on
		// the same dialog, which must then close.
		ApplicationController.getDefaultData().setServer_url(server.getBaseUrl());
		dialog.findViewById(R.id.loadingRetryButton).performClick();
		waitFor("the home buttons", () -> labels(main).equals(J1_BUTTONS));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aCityListedWithoutItsServerAddressLeadsToTheRetryDialog() {
		// The edit is made under the server's lock, as the other edits of server data are, and the
		// original address is put back in the finally.
		JsonObject city = server.jurisdictions.get(0);
		JsonElement address = city.get("server_url");
		synchronized (server) {
			city.addProperty("server_url", "");
		}
		try {
			ApplicationController.saveCurrentJurisdictionId("1");
			// An empty server_url for the city makes the start-up load fail like an unreachable
			// server; retryDialog waits for the retry button and checks the loading error text.
			retryDialog(Robolectric.buildActivity(MainActivity.class).setup().get());
		} finally {
			synchronized (server) {
				city.add("server_url", address);
			}
		}
	}

	@Test
	public void aServerErrorIsShownByTheGlobalHandler() {
		// failures maps a path to the HTTP status the server answers with; 503 on the
		// application's JSON gives the start-up load an error code.
		String path = "/api/applications/standin-app-key.json";
		synchronized (server) {
			server.failures.put(path, 503);
		}
		try {
			ApplicationController.saveCurrentJurisdictionId("1");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The error arrives as an alert whose message is error_server_code with the status.
			// The first dialog shown in this test must be closed by then, while the alert stays.
			waitFor("the error", () -> latestAlertMessage() != null);
			assertEquals(main.getString(R.string.error_server_code, 503), latestAlertMessage());
			assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		} finally {
			synchronized (server) {
				server.failures.remove(path);
			}
		}
	}

	static GridView grid(MainActivity main) {
		return (GridView) main.findViewById(R.id.homeGridView);
	}

	/** The labels of the home buttons as shown. */
	static List<String> labels(MainActivity main) {
		List<String> labels = new ArrayList<String>();
		GridView grid = grid(main);
		// The adapter is null until the load sets it; the loop then yields an empty list, which
		// the waits treat as not ready yet. Each row is built afresh with getView, so labels are
		// read as the adapter would draw them, laid out or not.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView)).getText().toString());
		}
		return labels;
	}

	/** Taps the home button with this label and returns what it started. */
	static Intent click(MainActivity main, String label) {
		// Taps the linearLayout of a freshly built row view; the started intent is taken off the
		// activity's queue, and is null if the tap started nothing.
		int position = labels(main).indexOf(label);
		assertTrue("no button " + label, position >= 0);
		GridView grid = grid(main);
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.linearLayout).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * The dialog of a failed start-up load, which offers to retry.
	 */
	private static Dialog retryDialog(MainActivity main) {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must already exist when this runs; the wait only covers its retry
		// button becoming shown.
		waitFor("the retry dialog", () -> dialog.findViewById(R.id.loadingRetryButton).isShown());
		assertEquals(main.getString(R.string.error_loading_application),
				((TextView) dialog.findViewById(R.id.loadingMessageTextView)).getText().toString());
		return dialog;
	}

	private static MenuItem item(MainActivity main, int id) {
		// findItem looks the id up in the options menu the shadow holds; visibility is read from
		// that item.
		Menu menu = shadowOf(main).getOptionsMenu();
		return menu.findItem(id);
	}
}
