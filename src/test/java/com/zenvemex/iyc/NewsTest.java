/*
 * Drives the news kiosk screens under Robolectric against the test server's feeds. Each test
 * checks what a screen shows, which activity it starts next and what ends up stored. Most tests
 * start at the home screen, subscribe categories in the stored data, then open the kiosk through
 * openKiosk. openKiosk keeps the kiosk's controller in the kiosk field, and stopKiosk tears it
 * down after each test and clears any injected feed failures. Helpers read tiles, list rows and
 * pager pages by building or laying out their views, then compare the texts with the three entry
 * titles.
 */
package com.zenvemex.iyc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.activity.ImageViewActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.news.NewsCategoriesActivity;
import com.zenvemex.iyc.activity.news.NewsMainActivity;
import com.zenvemex.iyc.activity.news.NewsViewActivity;
import com.zenvemex.iyc.activity.news.NewsViewFrontActivity;
import com.zenvemex.iyc.activity.news.NewsViewListActivity;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsEntry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news screens against the stand-in server's RSS feeds: categories
 * n-city (feed s-cityhall, two entries) and n-culture (feed s-culture, one entry).
 */
public class NewsTest extends AppTestBase {

	/**
	 * Entry titles the feeds serve: BIKE and BUDGET in the city feed, CONCERTS in the culture
	 * feed. Tile, header, row, page and share texts are all compared with these.
	 */
	private static final String BIKE = "New bike lanes open", BUDGET = "Budget approved", CONCERTS = "Spring concerts in the park";

	/**
	 * Controller of the kiosk the current test opened, kept so stopKiosk can tear it down. It is
	 * null when the test opened none or destroyed it itself.
	 */
	private ActivityController<NewsMainActivity> kiosk;

	@After
	public void stopKiosk() {
		// Stops the kiosk's header thread.
		if (kiosk != null) {
			// Runs the lifecycle down to destroy in order, so nothing the kiosk started outlives
			// the test; a test that already destroyed it sets kiosk to null to skip this.
			kiosk.pause().stop().destroy();
		}
		// Cleared after every test, so a 500 injected for the culture feed cannot leak into the
		// next test's loads.
		server.failures.clear();
	}

	/** Opens the kiosk from the home screen's menu. */
	/** The kiosk with these categories subscribed, while the Culture feed answers 500. */
	private NewsMainActivity kioskWhoseCultureFeedFails(String... subscribed) {
		MainActivity main = startHome();
		subscribe(subscribed);
		// The failure is registered only after startHome and subscribe have run, just before the
		// kiosk opens and reads its feeds.
		server.failures.put("/feeds/s-culture.rss", 500);
		return openKiosk(main);
	}

	private NewsMainActivity openKiosk(MainActivity main) {
		// Taps the home menu's news item and checks that the started intent targets the kiosk.
		shadowOf(main).clickMenuItem(R.id.action_news);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsMainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible on a kiosk built from that
		// same intent.
		kiosk = Robolectric.buildActivity(NewsMainActivity.class, intent).setup();
		return kiosk.get();
	}

	@Test
	public void chooseCategories() {
		NewsMainActivity news = openKiosk(startHome());
		// With none subscribed the kiosk asks for categories.
		Intent request = shadowOf(news).peekNextStartedActivity();
		// The picker request was only peeked, not taken; it is kept so the picker's answer can be
		// handed back to the kiosk at the end.
		NewsCategoriesActivity choose = next(news, NewsCategoriesActivity.class);
		GridView grid = (GridView) choose.findViewById(R.id.gridView);
		// The grid fills asynchronously; its two cells are the city and culture categories the
		// home screen stored.
		waitFor("the categories", () -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());

		// Creating with nothing selected shows the select_category_error toast and leaves the
		// picker open.
		choose.findViewById(R.id.createKioskButton).performClick();
		assertEquals(choose.getString(R.string.select_category_error), ShadowToast.getTextOfLatestToast());
		assertFalse(choose.isFinishing());

		// Cell 0 is City; clicking its container selects it, so the second press of the create
		// button is accepted.
		View city = grid.getAdapter().getView(0, null, grid);
		assertEquals("CITY", ((TextView) city.findViewById(R.id.newsCategoryNameTextView)).getText().toString());
		city.findViewById(R.id.newsCategoryContainer).performClick();
		choose.findViewById(R.id.createKioskButton).performClick();
		// The wait covers both the city feed read and the picker closing. Afterwards only n-city
		// has stored entries, because culture was not chosen.
		waitFor("the feed and the close", choose::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		assertEquals(BIKE, NewsEntry.getLastNewsEntry("n-city").getTitle());
		assertTrue(NewsEntry.getNewsEntryWithCategoryId("n-culture").isEmpty());

		// After RESULT_OK reaches the kiosk, it stays open and its first tile shows CITY with
		// BIKE, the newer of the two city entries (2 March against 1 March).
		shadowOf(news).receiveResult(request, Activity.RESULT_OK, null);
		assertFalse(news.isFinishing());
		GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
		View tile = tiles.getAdapter().getView(0, null, tiles);
		assertEquals("CITY", ((TextView) tile.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(BIKE, ((TextView) tile.findViewById(R.id.textViewText)).getText().toString());
	}

	@Test
	public void leavingCategoriesWithoutChoiceClosesKiosk() {
		NewsMainActivity news = openKiosk(startHome());
		Intent request = shadowOf(news).peekNextStartedActivity();
		NewsCategoriesActivity choose = next(news, NewsCategoriesActivity.class);
		// The up button cancels the picker; when the kiosk gets RESULT_CANCELED with no category
		// chosen, it finishes itself.
		shadowOf(choose).clickMenuItem(android.R.id.home);
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());
		shadowOf(news).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(news.isFinishing());
	}

	@Test
	public void kioskWithRotatingHeader() {
		MainActivity main = startHome();
		subscribe("n-city", "n-culture");
		NewsMainActivity news = openKiosk(main);
		// With categories already subscribed, the kiosk starts no picker.
		assertNull(shadowOf(news).peekNextStartedActivity());
		GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
		// Tile 1 showing CONCERTS means the culture feed has arrived. The three tiles are one per
		// subscribed category plus a trailing "+" tile.
		waitFor("the feeds on the tiles", () -> CONCERTS.equals(text(tile(tiles, 1), R.id.textViewText)));
		assertEquals(3, tiles.getAdapter().getCount());
		assertEquals("CITY", text(tile(tiles, 0), R.id.textViewTitle));
		assertEquals(BIKE, text(tile(tiles, 0), R.id.textViewText));
		assertEquals("CULTURE", text(tile(tiles, 1), R.id.textViewTitle));
		assertEquals("+", text(tile(tiles, 2), R.id.textViewLetter));

		// The header shows the latest entries, newest first, one after the other.
		final TextView header = (TextView) news.findViewById(R.id.textViewTitleFrontNews);
		// The header changes on its own thread. The loop records each distinct non-empty title as
		// it appears until two are seen, so the list keeps the order of first appearance: CONCERTS
		// (3 March) before BIKE (2 March).
		final List<String> shown = new ArrayList<>();
		waitFor("two header entries", () -> {
			String title = header.getText().toString();
			if (!title.isEmpty() && !shown.contains(title)) {
				shown.add(title);
			}
			return shown.size() == 2;
		});
		assertEquals(Arrays.asList(CONCERTS, BIKE), shown);
		// Both categories start with C, so this holds whichever entry the header is showing at
		// that moment.
		assertEquals("C", ((TextView) news.findViewById(R.id.textViewLetterCategory)).getText().toString());
	}

	@Test
	public void frontPageOfLatestEntries() {
		MainActivity main = startHome();
		subscribe("n-city", "n-culture");
		NewsMainActivity news = openKiosk(main);
		final TextView header = (TextView) news.findViewById(R.id.textViewTitleFrontNews);
		// The header's entry opens the front page on that entry.
		waitFor("the second header entry", () -> BIKE.equals(header.getText().toString()));
		// The header is clicked only while BIKE is up, so the front page opens on that entry.
		news.findViewById(R.id.header_container_2).performClick();
		NewsViewFrontActivity front = next(news, NewsViewFrontActivity.class);

		ViewPager pager = (ViewPager) front.findViewById(R.id.swipe_view);
		// Pages run newest first across both categories (CONCERTS, BIKE, BUDGET), so BIKE is item
		// 1.
		assertEquals(1, pager.getCurrentItem());
		// The share text starts with the title, a newline and the entry's link on the server.
		assertTrue(share(front).getStringExtra(Intent.EXTRA_TEXT).startsWith(BIKE + "\n" + server.getBaseUrl() + "/pages/news1.html"));
		assertEquals(3, pager.getAdapter().getCount());
		List<String> subjects = new ArrayList<>();
		// Moves to each page without animation and reads its share subject, which gives the order
		// of all three entries.
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			subjects.add(share(front).getStringExtra(Intent.EXTRA_SUBJECT));
		}
		assertEquals(Arrays.asList(CONCERTS, BIKE, BUDGET), subjects);

		// Each page has its category band, which opens the category's list.
		View page = page(pager, BUDGET);
		assertEquals(View.VISIBLE, page.findViewById(R.id.newCategoryRelativeLayout).getVisibility());
		assertEquals("City", text(page, R.id.newCategoryTextView));
		page.findViewById(R.id.newCategoryRelativeLayout).performClick();
		// The band starts the category list with the category passed as the PARAM_CATEGORY
		// parcelable.
		Intent list = shadowOf(front).getNextStartedActivity();
		assertEquals(NewsViewListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("n-city", ((NewsCategory) list.getParcelableExtra(NewsMainActivity.PARAM_CATEGORY)).getCategory_id());
	}

	@Test
	public void categoryListWithSpinner() {
		NewsViewListActivity list = openCityList();
		ListView rows = (ListView) list.findViewById(R.id.listViewNewList);
		// Each row reads "title | source - date", newest first. The date is formatted by local(),
		// so the expectation follows the device's zone.
		assertEquals(Arrays.asList(BIKE + " | City Hall - " + local("2015-03-02T10:00:00Z"),
				BUDGET + " | City Hall - " + local("2015-03-01T10:00:00Z")), rows(rows));

		Spinner spinner = (Spinner) list.findViewById(R.id.toolbarSpinner);
		// Position 0 is the category the list was opened with, City.
		assertEquals(0, spinner.getSelectedItemPosition());
		// The culture feed's read count is taken before switching, so the check below shows that
		// selecting Culture caused exactly one more read of that feed.
		int reads = calls("/feeds/s-culture.rss");
		spinner.setSelection(1);
		waitFor("the culture list", () -> rows(rows).equals(Arrays.asList(CONCERTS + " | Culture desk - " + local("2015-03-03T18:00:00Z"))));
		assertEquals(reads + 1, calls("/feeds/s-culture.rss"));
	}

	@Test
	public void entryInPager() {
		NewsViewListActivity list = openCityList();
		ListView rows = (ListView) list.findViewById(R.id.listViewNewList);
		// Row 1 is BUDGET, the older city entry; clicking it opens the entry viewer at that
		// position.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
		NewsViewActivity entry = next(list, NewsViewActivity.class);
		ViewPager pager = (ViewPager) entry.findViewById(R.id.swipe_view);
		// The viewer keeps the list's order, so BUDGET is item 1 there too.
		assertEquals(1, pager.getCurrentItem());
		View page = page(pager, BUDGET);
		// When opened from a category list, the page hides its category band, whereas the front
		// page shows it.
		assertEquals(View.GONE, page.findViewById(R.id.newCategoryRelativeLayout).getVisibility());

		// The title opens the entry's link with ACTION_VIEW, and the image opens ImageViewActivity
		// with its url extra.
		page.findViewById(R.id.newTitleTextView).performClick();
		Intent browser = shadowOf(entry).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.getBaseUrl() + "/pages/news2.html", browser.getDataString());

		page.findViewById(R.id.clickableImageView).performClick();
		Intent image = shadowOf(entry).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "/images/news2.png", image.getStringExtra("url"));

		// Share is read from the page the viewer is on, BUDGET.
		Intent shared = share(entry);
		assertEquals(BUDGET, shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(BUDGET + "\n" + server.getBaseUrl() + "/pages/news2.html"));
	}

	@Test
	public void failingOrOfflineFeedShowsItsMessage() {
		NewsMainActivity news = kioskWhoseCultureFeedFails("n-city", "n-culture");
		// The culture feed's 500 shows up as the error_loading_entries toast.
		waitFor("the loading error", () -> news.getString(R.string.error_loading_entries).equals(ShadowToast.getTextOfLatestToast()));
		// The other feed is still read.
		assertEquals(BIKE, NewsEntry.getLastNewsEntry("n-city").getTitle());
		// Culture has no stored entry, because its only read failed.
		assertNull(NewsEntry.getLastNewsEntry("n-culture"));

		// The toast is reset so the wait below cannot match an earlier toast. Once the active
		// network is removed, refreshing shows connection_needed.
		ShadowToast.reset();
		ConnectivityManager connectivity = (ConnectivityManager) news.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(news).clickMenuItem(R.id.action_refresh_news_list);
		waitFor("the offline message", () -> news.getString(R.string.connection_needed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void categoriesChosenBeforeTheKioskResumes() {
		MainActivity main = startHome();
		shadowOf(main).clickMenuItem(R.id.action_news);
		// Recreated while the picker was open: its answer comes before onResume.
		kiosk = Robolectric.buildActivity(NewsMainActivity.class, shadowOf(main).getNextStartedActivity()).create().start().postCreate(null);
		// The lifecycle stops short of resume. The picker request is already queued and is peeked
		// to answer it.
		NewsMainActivity news = kiosk.get();
		// The subscription is stored before the OK arrives, as the picker would have done.
		subscribe("n-city");
		shadowOf(news).receiveResult(shadowOf(news).peekNextStartedActivity(), Activity.RESULT_OK, null);
		// Resuming after the result still has to show the City tile.
		kiosk.resume();
		GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
		assertEquals("CITY", text(tile(tiles, 0), R.id.textViewTitle));
	}

	@Test
	public void kioskLeftWhileItsFeedsLoadLeavesNoHeaderThread() {
		MainActivity main = startHome();
		subscribe("n-city");
		// The server answers the feed only once the kiosk is closed.
		synchronized (server) {
			// Both the open and the full teardown happen inside the lock, so the feed reply can
			// only come after destroy.
			openKiosk(main);
			kiosk.pause().stop().destroy();
		}
		// Already destroyed, so stopKiosk must not run the lifecycle again.
		kiosk = null;
		// Once the lock is released, the pending read can be answered. The wait scans every live
		// thread and passes only when none is a HeaderThread.
		finishBackgroundWork();
		waitFor("the header threads to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NewsMainActivity.HeaderThread));
	}

	@Test
	public void tileBoundAgainToACategoryWithoutEntriesShowsNoEntry() {
		NewsMainActivity news = kioskWhoseCultureFeedFails("n-city", "n-culture");
		GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
		// shown() returns the cells actually bound on screen rather than fresh views, which this
		// test needs because it checks how an existing cell is bound again.
		waitFor("the city entry on the first tile", () -> BIKE.equals(text(shown(tiles, 0), R.id.textViewText)));
		// City dropped through the "+" tile: the first tile now shows Culture.
		shown(tiles, 2).findViewById(R.id.categoryContainerNewsMain).performClick();
		Intent request = shadowOf(news).peekNextStartedActivity();
		// City is unsubscribed in the stored data before the OK is delivered, as if the picker had
		// done it.
		category("n-city").setSubscribed(false);
		shadowOf(news).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("CULTURE", text(shown(tiles, 0), R.id.textViewTitle));
		// Culture's feed failed, so the rebound cell must show empty text rather than keep City's
		// BIKE from its earlier binding.
		assertEquals("", text(shown(tiles, 0), R.id.textViewText));
	}

	@Test
	public void categoryWithoutColorTakesTheCityColor() {
		// Element 1 of jurisdiction 1's category JSON is the culture category. Its color member is
		// removed here and put back in finally, so later tests see it again.
		JsonObject culture = server.news.get("1").get(1).getAsJsonObject();
		JsonElement color = culture.remove("color");
		try {
			MainActivity main = startHome();
			subscribe("n-culture");
			NewsMainActivity news = openKiosk(main);
			GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
			waitFor("the culture entry on its tile", () -> CONCERTS.equals(text(tile(tiles, 0), R.id.textViewText)));
			View tile = tile(tiles, 0).findViewById(R.id.categoryContainerNewsMain);
			// Without a color, the tile's background is the application's button color.
			assertEquals(ApplicationController.getApplication().getButtonColor(), ((ColorDrawable) tile.getBackground()).getColor());
			// Its list and its entry open in that colour too
			tile.performClick();
			NewsViewActivity entry = openFirstEntry(next(news, NewsViewListActivity.class));
			assertEquals(1, ((ViewPager) entry.findViewById(R.id.swipe_view)).getAdapter().getCount());
		} finally {
			culture.add("color", color);
		}
	}

	@Test
	public void shareOnACategoryWithoutEntriesSharesNothing() {
		NewsMainActivity news = kioskWhoseCultureFeedFails("n-city", "n-culture");
		GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
		waitFor("the city entry on its tile", () -> BIKE.equals(text(tile(tiles, 0), R.id.textViewText)));
		// Opens the City list, then its first entry.
		tile(tiles, 0).findViewById(R.id.categoryContainerNewsMain).performClick();
		NewsViewActivity entry = openFirstEntry(next(news, NewsViewListActivity.class));
		((Spinner) entry.findViewById(R.id.toolbarSpinner)).setSelection(1);
		// Idling lets the spinner's change to Culture take effect. Culture has no entries because
		// its feed failed, so the pager is empty and sharing starts nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewPager) entry.findViewById(R.id.swipe_view)).getAdapter().getCount());
		shadowOf(entry).clickMenuItem(R.id.action_share);
		assertNull(shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void frontPageWithoutEntriesSharesNothing() {
		// Only Culture is subscribed and its feed fails, so the front page opened from the header
		// has no entry to share.
		NewsMainActivity news = kioskWhoseCultureFeedFails("n-culture");
		waitFor("the loading error", () -> news.getString(R.string.error_loading_entries).equals(ShadowToast.getTextOfLatestToast()));
		news.findViewById(R.id.header_container_2).performClick();
		NewsViewFrontActivity front = next(news, NewsViewFrontActivity.class);
		shadowOf(front).clickMenuItem(R.id.action_share);
		assertNull(shadowOf(front).getNextStartedActivity());
	}

	/** Subscribes the categories that the home screen's load stored. */
	private static void subscribe(String... ids) {
		// Each id is resolved with category() and set subscribed on the equal element of a freshly
		// read list. An unknown id fails with category()'s AssertionError.
		List<NewsCategory> categories = NewsCategory.getNewsCategoriesWithJurisdictionId("1", false);
		for (String id : ids) {
			categories.get(categories.indexOf(category(id))).setSubscribed(true);
		}
	}

	private static NewsCategory category(String id) {
		// Linear search by category_id; throwing AssertionError makes a misspelled id fail the
		// test at once.
		for (NewsCategory c : NewsCategory.getNewsCategoriesWithJurisdictionId("1", false)) {
			if (c.getCategory_id().equals(id)) {
				return c;
			}
		}
		throw new AssertionError("no category " + id);
	}

	/** The kiosk with both categories loaded, then the City tile. */
	private NewsViewListActivity openCityList() {
		MainActivity main = startHome();
		subscribe("n-city", "n-culture");
		NewsMainActivity news = openKiosk(main);
		GridView tiles = (GridView) news.findViewById(R.id.header_grid_view_news_main);
		// Waiting for culture's entry on tile 1 ensures both feeds are in before the City tile is
		// clicked.
		waitFor("the feeds on the tiles", () -> CONCERTS.equals(text(tile(tiles, 1), R.id.textViewText)));
		tile(tiles, 0).findViewById(R.id.categoryContainerNewsMain).performClick();
		return next(news, NewsViewListActivity.class);
	}

	/** Opens the list's first entry. */
	private static NewsViewActivity openFirstEntry(NewsViewListActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.listViewNewList);
		// Row 0 is the newest entry; performItemClick is given the row view, the position and an
		// id.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		return next(list, NewsViewActivity.class);
	}

	private static View tile(GridView tiles, int position) {
		// getView with no convertView builds a new, unattached cell on each call, so it reflects
		// the adapter's data but not what is on screen.
		return tiles.getAdapter().getView(position, null, tiles);
	}

	/** The grid's cell at this position as laid out on screen. */
	private static View shown(GridView tiles, int position) {
		// Measuring and laying out at 480 by 1600 makes the grid attach its cells; getChildAt
		// counts only attached children, so a position maps to a cell only while all tiles fit.
		tiles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		tiles.layout(0, 0, 480, 1600);
		return tiles.getChildAt(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** "title | source - date" of each row. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.newsListTitleTextView) + " | " + text(row, R.id.newsListSourceDateTextView));
		}
		return rows;
	}

	/** The date as the screens show it, in the device's zone. */
	private static String local(String instant) {
		// Formats in the default time zone: in UTC, 2015-03-02T10:00:00Z becomes 02/03/2015 10:00.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date.from(Instant.parse(instant)));
	}

	/** The pager's page with the title. */
	private static View page(ViewPager pager, String title) {
		// Only pages near the current item are attached as children; any other title fails with
		// AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (title.equals(text(child, R.id.newTitleTextView))) {
				return child;
			}
		}
		throw new AssertionError("no page " + title);
	}

	/** The text the share menu item offers. */
	private static Intent share(Activity activity) {
		// The share item starts a chooser; its EXTRA_INTENT is the intent whose subject and text
		// the tests read.
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
