/*
 * Drives each viewer screen through Robolectric against the local server that the base class
 * shares across tests. Each test starts the home screen, taps a button by its label through open,
 * builds the activity that tap started, and checks what it shows or loads. Screens that load in
 * the background are polled with waitFor until an adapter, marker set, progress bar or dialog
 * reaches the expected state. The CSV tests rewrite the points button's address in the server's
 * jurisdiction JSON through setPointsUrl, and put the previous address back in finally so later
 * tests see the seed data.
 */
package com.zenvemex.iyc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.WebActivity;
import com.zenvemex.iyc.activity.cordova.CordovaActivity;
import com.zenvemex.iyc.activity.csv.CSVListActivity;
import com.zenvemex.iyc.activity.csv.CSVViewActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.activity.pdf.PdfActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewers the home buttons and detail screens open: web page, PDF, cordova web app,
 * CSV points (list, map, detail), terms. The full-screen image and the request photos are opened in
 * AlertsTest and RequestViewTest.
 */
public class ViewersTest extends AppTestBase {

	/**
	 * Point names in the order the list adapter holds them; the map test also expects three
	 * markers in this order, so index 1 is the pharmacy on both.
	 */
	private static final List<String> POINTS = Arrays.asList("Central Library", "North Pharmacy", "River Sports Centre");

	@Test
	public void webButtonShowsThePage() {
		MainActivity main = startHome();
		// open asserts that the tap started a WebActivity before building it, so a button pointing
		// elsewhere fails on the class name rather than on a cast.
		WebActivity web = open(main, "CITY HELP", WebActivity.class);

		assertEquals("City help", web.getSupportActionBar().getTitle().toString());
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The shadow only records the last URL handed to the WebView, so this checks the address
		// built from the server base and the page path without fetching anything.
		assertEquals(server.getBaseUrl() + "/pages/help.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void fileButtonDownloadsThePdf() {
		MainActivity main = startHome();
		// Taken before opening the screen, so the later comparison passes only if this screen
		// fetched the PDF again, even when earlier tests already downloaded it.
		int downloads = calls("/data/sample.pdf");
		final PdfActivity pdf = open(main, "CITY GUIDE", PdfActivity.class);

		assertEquals("City guide", pdf.getSupportActionBar().getTitle().toString());
		// The progress bar goes to GONE when the download ends, which happens after setup returns,
		// hence the polling.
		waitFor("the download", () -> pdf.findViewById(R.id.pdfProgressBar).getVisibility() == View.GONE);
		assertTrue(calls("/data/sample.pdf") > downloads);
	}

	@Test
	public void cordovaButtonRunsTheWebAppWithTheButtonDependencies() throws Exception {
		MainActivity main = startHome();
		CordovaActivity cordova = open(main, "PARKING APP", CordovaActivity.class);

		assertEquals("Parking app", cordova.getSupportActionBar().getTitle().toString());
		WebView webView = (WebView) cordova.findViewById(R.id.webView);
		assertEquals(server.getBaseUrl() + "/pages/cordova/index.html", shadowOf(webView).getLastLoadedUrl());
		// The web app relies on DOM storage, so the screen must switch it on in the WebView
		// settings.
		assertTrue(webView.getSettings().getDomStorageEnabled());

		// A file the page asks for by a dependency's name comes from that dependency's address.
		WebResourceResponse script = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "file:///android_asset/www/cordova.js");
		// A non-null response means the client matched the requested file name to one of the
		// button's dependencies and served its body from the server.
		assertNotNull(script);
		assertEquals("window.standinCordova = true;", read(script.getData()));
		// A name that matches no dependency gets null, and by the WebView contract the WebView
		// then loads that URL itself.
		assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "file:///android_asset/www/other.js"));
	}

	@Test
	public void csvButtonListsThePointsOnMapAndListAndARowOpensItsDetail() {
		MainActivity main = startHome();
		CSVListActivity list = open(main, "POINTS OF INTEREST", CSVListActivity.class);
		assertEquals("Points of interest", list.getSupportActionBar().getTitle().toString());

		final ListView rows = (ListView) list.findViewById(R.id.csvListView);
		// The adapter is set only after the points are read, so null means the load is still
		// running.
		waitFor("the points", () -> rows.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			names.add((String) rows.getAdapter().getItem(i));
		}
		// The row without a position is left out.
		assertEquals(POINTS, names);

		// The map: one marker per point; a marker shows its card, which opens the detail.
		MapFragment mapFragment = (MapFragment) list.getFragmentManager().findFragmentById(R.id.mapCVSFragment);
		// Markers are added once the map and the points are both ready; the wait ends only at
		// exactly three.
		waitFor("the markers", () -> mapFragment.getMap().getMarkers().size() == 3);
		Marker pharmacy = mapFragment.getMap().getMarkers().get(1);
		assertEquals("North Pharmacy", pharmacy.getTitle());
		// Clicking a marker fills the included card with that marker's point and makes it visible.
		mapFragment.getMap().clickMarker(pharmacy);
		View card = list.findViewById(R.id.included);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals("North Pharmacy", ((TextView) card.findViewById(R.id.textView_title)).getText().toString());
		card.performClick();
		// Only the target class is checked here; the detail content is checked through the list
		// row, which must open the same point.
		assertEquals(CSVViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// The list row opens the same detail.
		rows.performItemClick(null, 1, 0);
		CSVViewActivity detail = next(list, CSVViewActivity.class);
		assertEquals("North Pharmacy", detail.getSupportActionBar().getTitle().toString());
		LinearLayout lines = (LinearLayout) detail.findViewById(R.id.linearLayout_how);
		// lines() gives "title: description" for rows with a visible description and the bare
		// title otherwise, so "Web" is the link row.
		assertEquals(Arrays.asList("Name: North Pharmacy", "Phone: 915550102", "Open 24h: Yes", "Web"), lines(lines));

		// Child 3 is the link row; tapping its title opens the link in a web screen titled with
		// the field's key.
		lines.getChildAt(3).findViewById(R.id.title).performClick();
		WebActivity web = next(detail, WebActivity.class);
		assertEquals("Web", web.getSupportActionBar().getTitle().toString());
		assertEquals(server.getBaseUrl() + "/pages/help.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void csvOptionalFieldsAreReadByTheirWholeNumber() {
		// %5B and %5D are encoded brackets, so the two optional fields sit under the indices 2 and
		// 13; Web can only appear after Phone if the two-digit index is read as the number 13.
		String original = setPointsUrl("csv:" + server.getBaseUrl() + "/data/points.csv?col_name=name&col_lat=lat&col_lng=lng"
				+ "&optional%5B2%5D%5Bkey%5D=Phone&optional%5B2%5D%5Bvalue%5D=phone&optional%5B2%5D%5Btype%5D=text"
				+ "&optional%5B13%5D%5Bkey%5D=Web&optional%5B13%5D%5Bvalue%5D=web&optional%5B13%5D%5Btype%5D=link");
		try {
			CSVListActivity list = open(startHome(), "POINTS OF INTEREST", CSVListActivity.class);
			final ListView rows = (ListView) list.findViewById(R.id.csvListView);
			waitFor("the points", () -> rows.getAdapter() != null);
			rows.performItemClick(null, 1, 0);
			CSVViewActivity detail = next(list, CSVViewActivity.class);
			assertEquals(Arrays.asList("Name: North Pharmacy", "Phone: 915550102", "Web"),
					lines((LinearLayout) detail.findViewById(R.id.linearLayout_how)));
		} finally {
			// Restored in finally so a failed assertion does not leave the changed address for the
			// next test.
			setPointsUrl(original);
		}
	}

	@Test
	public void aCsvAddressThatCannotBeReadTellsTheUser() throws Exception {
		// Binding to port 0 gets a free loopback port; closing the socket at once leaves an
		// address where nothing listens, so the CSV load fails to connect.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		String unreachable = "csv:http://localhost:" + socket.getLocalPort() + "/points.csv?col_name=name&col_lat=lat&col_lng=lng";
		// The message the user sees must be the app's own csv_list_error string.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.csv_list_error), csvMessage(unreachable));
	}

	@Test
	public void firstLoginScreenOpensTheTerms() {
		FirstLoginActivity firstLogin = firstLogin();
		firstLogin.findViewById(R.id.termsAndConditionsTextView).performClick();
		TermsActivity terms = next(firstLogin, TermsActivity.class);
		assertEquals("Terms and conditions", terms.getSupportActionBar().getTitle().toString());
		// The terms screen shows the whole terms_text string resource, unchanged.
		assertEquals(terms.getString(R.string.terms_text), ((TextView) terms.findViewById(R.id.termsTextView)).getText().toString());
	}

	/**
	 * Opens the points button with its address set to url on the server (restored after), and
	 * returns what the user is told.
	 */
	private String csvMessage(String url) {
		String original = setPointsUrl(url);
		try {
			MainActivity main = startHome();
			final CSVListActivity list = open(main, "POINTS OF INTEREST", CSVListActivity.class);
			// The failed load reports through a dialog shown later than setup, so the test waits
			// for it.
			waitFor("the message", () -> latestAlertMessage() != null);
			String message = latestAlertMessage();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling runs the work the positive click posts, after which the list screen must be
			// finishing.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(list.isFinishing());
			return message;
		} finally {
			setPointsUrl(original);
		}
	}

	/** Sets the address of the points button on the server; returns the one it had. */
	private static String setPointsUrl(String url) {
		// Locks the server object while its JSON is edited, so the change does not interleave with
		// other code holding the same lock.
		synchronized (server) {
			// Only the first jurisdiction's buttons are searched, and the first button with code
			// j1-points is changed.
			for (JsonElement b : server.jurisdictions.get(0).getAsJsonArray("buttons")) {
				JsonObject button = b.getAsJsonObject();
				if ("j1-points".equals(button.get("button_code").getAsString())) {
					String original = button.get("url").getAsString();
					button.addProperty("url", url);
					return original;
				}
			}
		}
		// Reached only when no button in that jurisdiction has the points code.
		throw new AssertionError("no points button");
	}

	/** Taps the home button with this label and builds the screen it started. */
	private static <T extends Activity> T open(MainActivity main, String label, Class<T> type) {
		// HomeTest.click returns the intent the tapped button started; the class name is asserted
		// before the activity is built from it.
		Intent intent = HomeTest.click(main, label);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static List<String> lines(LinearLayout lines) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lines.getChildCount(); i++) {
			TextView description = (TextView) lines.getChildAt(i).findViewById(R.id.description);
			String title = ((TextView) lines.getChildAt(i).findViewById(R.id.title)).getText().toString();
			// For example, title "Phone" with a visible description "915550102" gives "Phone:
			// 915550102".
			texts.add(description.getVisibility() == View.VISIBLE ? title + ": " + description.getText() : title);
		}
		return texts;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies until read reports no more bytes, then decodes the whole body as UTF-8.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
