/*
 * Checks how the app's stored entities follow the server's data across reloads. Local flags such
 * as seen, hidden and subscribed survive; entries the server stops sending are deleted, down to a
 * whole jurisdiction and every table under it; and a bare request reads as open. Each test starts
 * from home(), which loads jurisdiction 1 through the home screen, then runs JurisdictionService
 * and ConfigurationService calls through load, which waits for the first answer and asserts it
 * succeeded. Server data is edited in place on the shared server and restored in finally blocks,
 * from copies taken beforehand, so later tests see the seeded data.
 */
package com.zenvemex.iyc;

import android.database.DatabaseUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.AlertCategory;
import com.zenvemex.iyc.model.database.entity.CustomButton;
import com.zenvemex.iyc.model.database.entity.Dependency;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.NewsCategory;
import com.zenvemex.iyc.model.database.entity.NewsSource;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.NewsService;
import com.zenvemex.iyc.service.ServiceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the entities of the start-up load keep across reloads from the server.
 */
public class ModelTest extends AppTestBase {

	/**
	 * Every table below a jurisdiction; the drop test checks each is filled before and empty
	 * after.
	 */
	private static final List<String> TABLES = Arrays.asList("PerimeterCoordinate", "BoundCoordinate", "CustomButton", "Dependency",
			"Service", "ServiceMetadata", "ServiceMetadataValue", "Request", "RequestComment", "RequestMedia",
			"AlertCategory", "Alert", "AlertLink", "NewsCategory", "NewsSource", "NewsEntry");

	@Test
	public void localFlagsSurviveAReload() {
		Jurisdiction city = home();
		// Local-only flags set before the reload: a1 seen, a2 hidden, every alert category except
		// c-weather subscribed, the first news category subscribed.
		Alert.getAlertWithId("a1").setSeen(true);
		Alert.getAlertWithId("a2").setHidden(true);
		for (AlertCategory category : city.getAlertCategories()) {
			category.setSubscribed(!category.getCategory_id().equals("c-weather"));
		}
		city.getNewsCategory().get(0).setSubscribed(true);

		JsonObject a1 = serverAlert("a1");
		String title = a1.get("title").getAsString();
		// The server's title of a1 changes, so the test can tell that the reload updates the
		// server's fields while keeping the local ones; the old title is put back whatever
		// happens.
		a1.addProperty("title", "Road works extended");
		try {
			reload();
		} finally {
			a1.addProperty("title", title);
		}

		Alert reloaded = Alert.getAlertWithId("a1");
		assertEquals("the server's fields are updated", "Road works extended", reloaded.getTitle());
		assertTrue("seen survives", reloaded.isSeen());
		assertTrue("hidden survives", Alert.getAlertWithId("a2").isHidden());
		// getAlerts leaves out hidden alerts, so only a1 remains.
		assertEquals("hidden alerts stay out of the list", Arrays.asList("a1"), map(city.getAlerts(), Alert::getAlert_id));
		assertEquals(Arrays.asList("c-roadworks"), map(city.getAlertCategoriesSubscribed(), AlertCategory::getCategory_id));
		assertEquals(Arrays.asList("n-city"), map(city.getSubscribedNewsCategory(), NewsCategory::getCategory_id));
	}

	@Test
	public void reloadRemovesWhatTheServerNoLongerSends() {
		Jurisdiction city = home();
		final Service pothole = Service.getService("POTHOLE", "1");
		// Loading the pothole attributes first stores them, so the removal of one shows after the
		// reload.
		load("the attributes", h -> JurisdictionService.loadServiceMetadata(pothole, h));

		JsonObject j1 = serverJurisdiction("1");
		// Deep copies of what the edits below touch are what the finally block puts back. The
		// services list is copied shallowly, so the pothole attributes get a deep copy of their
		// own.
		JsonArray buttons = j1.getAsJsonArray("buttons").deepCopy();
		JsonArray alerts = server.alerts.get("1").deepCopy();
		JsonObject alertCategories = server.alertCategories.get("1").deepCopy();
		JsonArray news = server.news.get("1").deepCopy();
		List<JsonObject> services = new ArrayList<>(server.services.get("1"));
		JsonArray potholeAttributes = services.get(1).getAsJsonArray("attributes").deepCopy();
		try {
			// Removing index 3 shifts the rest down, so the next line edits what was index 4:
			// j1-cordova, which loses its second dependency and keeps cordova.js.
			j1.getAsJsonArray("buttons").remove(3);
			j1.getAsJsonArray("buttons").get(3).getAsJsonObject().getAsJsonArray("dependencies").remove(1);
			server.alerts.get("1").remove(1);
			server.alertCategories.get("1").getAsJsonArray("children").remove(1);
			server.news.get("1").remove(1);
			// The asserts below expect GRAFFITI and POTHOLE-notes to be gone after these two
			// removals.
			server.services.get("1").remove(3);
			server.services.get("1").get(1).getAsJsonArray("attributes").remove(4);
			// Details, services and attributes are each reloaded through their own call, then
			// reload runs the alert and news calls, so every removal goes through a reload.
			load("the details", h -> JurisdictionService.loadJurisdictionDetails(city, h));
			load("the services", JurisdictionService::loadServices);
			load("the attributes", h -> JurisdictionService.loadServiceMetadata(pothole, h));
			reload();

			assertEquals(Arrays.asList("j1-phone", "j1-web", "j1-points", "j1-cordova"), map(city.getButtons(), CustomButton::getButton_code));
			assertEquals(Arrays.asList("cordova.js"), map(Dependency.getDependenciesWithButtonCode("j1-cordova"), Dependency::getName));
			assertNull(Service.getService("GRAFFITI", "1"));
			assertTrue(!map(pothole.getServiceMetadatas(), ServiceMetadata::getCode).contains("POTHOLE-notes"));
			assertEquals(Arrays.asList("a1"), map(city.getAlerts(), Alert::getAlert_id));
			assertEquals(Arrays.asList("c-traffic", "c-roadworks"), map(city.getAlertCategories(), AlertCategory::getCategory_id));
			assertEquals(Arrays.asList("n-city"), map(city.getNewsCategory(), NewsCategory::getCategory_id));
			assertTrue("a removed category's sources go with it", NewsSource.getNewsSourcesWithCategoryId("n-culture").isEmpty());

			// An empty answer clears them all.
			server.alerts.put("1", new JsonArray());
			load("the alerts", JurisdictionService::loadAlerts);
			assertTrue(city.getAlerts().isEmpty());
			assertNull(Alert.getAlertWithId("a1"));
			// An empty service list likewise deletes POTHOLE.
			server.services.put("1", new ArrayList<JsonObject>());
			load("the services", JurisdictionService::loadServices);
			assertNull(Service.getService("POTHOLE", "1"));
		} finally {
			// The buttons array is replaced rather than edited back, and the services list is
			// swapped for the copy, whose element 1 gets its attributes back.
			j1.add("buttons", buttons);
			server.alerts.put("1", alerts);
			server.alertCategories.put("1", alertCategories);
			server.news.put("1", news);
			services.get(1).add("attributes", potholeAttributes);
			server.services.put("1", services);
		}
	}

	@Test
	public void aJurisdictionTheServerDropsGoesWithAllItsData() {
		home();
		// Fill every table below the jurisdiction, as the screens do.
		final Service pothole = Service.getService("POTHOLE", "1");
		load("the attributes", h -> JurisdictionService.loadServiceMetadata(pothole, h));
		load("the requests", JurisdictionService::loadRequests);
		final Request request = Request.getRequestWithId("101");
		load("the request", h -> JurisdictionService.loadRequestDetails(request, h));
		load("the comments", h -> JurisdictionService.loadRequestComments(request, h));
		NewsCategory cityNews = Jurisdiction.getJurisdictionWithId("1").getNewsCategory().get(0);
		// updateNewsCategory reports through a one-argument callback, not the handler that load
		// takes, so its result is waited on here directly.
		final boolean[] newsLoaded = {false};
		NewsService.updateNewsCategory(cityNews, success -> newsLoaded[0] = success);
		waitFor("the news", () -> newsLoaded[0]);
		for (String table : TABLES) {
			assertTrue(table + " filled", DatabaseUtils.queryNumEntries(ApplicationController.getDatabaseInstance(), table) > 0);
		}

		JsonObject j1 = serverJurisdiction("1");
		// Dropping j1 from the server list and reloading the jurisdictions deletes jurisdiction 1
		// locally; it goes back at index 0, where HomeTest reads it with get(0).
		server.jurisdictions.remove(j1);
		try {
			load("the jurisdictions", ConfigurationService::loadJurisdictions);
		} finally {
			server.jurisdictions.add(0, j1);
		}
		assertNull(Jurisdiction.getJurisdictionWithId("1"));
		assertNotNull(Jurisdiction.getJurisdictionWithId("2"));
		// Jurisdiction 2 stays, yet every listed table is empty, so every row counted before
		// belonged to jurisdiction 1.
		for (String table : TABLES) {
			assertEquals(table + " emptied", 0, DatabaseUtils.queryNumEntries(ApplicationController.getDatabaseInstance(), table));
		}
	}

	/**
	 * A request sent without status or update time is stored and reads as open.
	 */
	@Test
	public void aRequestWithoutStatusOrUpdateTimeReadsAsOpen() {
		home();
		// A request with only id, jurisdiction and service code, and no status or update time, is
		// added under the server's lock and removed again in the finally.
		Open010Server.Req bare = new Open010Server.Req();
		bare.service_request_id = "301";
		bare.jurisdiction_id = "1";
		bare.service_code = "POTHOLE";
		synchronized (server) {
			server.requests.add(bare);
		}
		try {
			load("the requests", JurisdictionService::loadRequests);
			final Request request = Request.getRequestWithId("301");
			load("the request", h -> JurisdictionService.loadRequestDetails(request, h));
			// The missing status maps to the open status image and text.
			assertEquals(R.drawable.status_list_1_s, request.getStatusImage());
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.status_open),
					request.getStatusString(RuntimeEnvironment.getApplication().getResources()));
		} finally {
			synchronized (server) {
				server.requests.remove(bare);
			}
		}
	}

	/**
	 * The home screen of jurisdiction 1 once its start-up load, alerts included, is done.
	 */
	private static Jurisdiction home() {
		startHome();
		// The alerts load after the home buttons, so waiting for the buttons alone is not enough.
		waitFor("the alerts", () -> !Alert.getAlertsWithJurisdictionId("1").isEmpty());
		return Jurisdiction.getJurisdictionWithId("1");
	}

	/**
	 * The reloads that screens run: alerts, alert categories, news categories.
	 */
	private static void reload() {
		load("the alerts", JurisdictionService::loadAlerts);
		load("the alert categories", JurisdictionService::loadAlertCategories);
		load("the news categories", JurisdictionService::loadNewsCategories);
	}

	/**
	 * Runs one of the app's server calls and waits for its first answer, which must be a success.
	 */
	private static void load(String what, Consumer<ServiceUtils.CompletionHandlerWithError> call) {
		// A one-slot array so the lambda can write to it; null means no answer yet. Only the first
		// answer is kept, so a later callback cannot change the result.
		final Boolean[] answer = {null};
		call.accept((success, error) -> {
			if (answer[0] == null) {
				answer[0] = success;
			}
		});
		waitFor(what, () -> answer[0] != null);
		// The answer is not null here, since waitFor returned.
		assertTrue(what + " failed", answer[0]);
	}

	private static <T> List<String> map(List<T> items, Function<T, String> f) {
		List<String> out = new ArrayList<>();
		for (T item : items) {
			out.add(f.apply(item));
		}
		return out;
	}

	private static JsonObject serverJurisdiction(String id) {
		// Returns the server's own object, so edits through it change what the server sends.
		for (JsonObject j : server.jurisdictions) {
			if (j.get("jurisdiction_id").getAsString().equals(id)) {
				return j;
			}
		}
		throw new AssertionError("no jurisdiction " + id + " on the server");
	}

	private static JsonObject serverAlert(String id) {
		// Looks only in jurisdiction 1's alerts.
		for (JsonElement a : server.alerts.get("1")) {
			if (a.getAsJsonObject().get("alert_id").getAsString().equals(id)) {
				return a.getAsJsonObject();
			}
		}
		throw new AssertionError("no alert " + id + " on the server");
	}
}
