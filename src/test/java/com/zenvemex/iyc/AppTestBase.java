package com.zenvemex.iyc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.help.HowActivity;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the job tests: one stand-in server on a free loopback port for the whole run,
 * the app pointed at it, and the waits that the app's AsyncTask calls need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static Open010Server server;

	@Before
	public void pointAppAtServer() throws Exception {
		if (server == null) {
			server = Open010Server.start(0);
		}
		ApplicationController.getDefaultData().setServer_url(server.getBaseUrl());
		// LocalBroadcastManager is a process singleton that outlives each test's application:
		// the receivers of activities left by earlier tests would get this test's broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
	}

	/**
	 * The app's server calls run on AsyncTask's shared executor, which outlives the test: each test
	 * lets its own calls end, so they neither hold up nor call back into the next test. A serial
	 * task hands the next one to the pool as it ends, so the pool can look idle for an instant
	 * between two: it must look idle on two checks in a row.
	 */
	@After
	public void finishBackgroundWork() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] idleChecks = {0};
		waitFor("the background tasks", () -> {
			idleChecks[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idleChecks[0] + 1 : 0;
			return idleChecks[0] == 2;
		});
	}

	/**
	 * Server answers come back through AsyncTasks posted to the main looper: idles it with short
	 * real sleeps until the condition holds.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * The home screen of jurisdiction 1 after its start-up load (not the first run).
	 */
	protected static MainActivity startHome() {
		ApplicationController.saveCurrentJurisdictionId("1");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.homeGridView);
		waitFor("the home buttons", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return main;
	}

	/**
	 * Picks the jurisdiction with this name in the home screen's jurisdiction dialog.
	 */
	protected static void pickJurisdiction(MainActivity main, String name) {
		shadowOf(main).clickMenuItem(R.id.action_jurisdiction);
		ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (name.equals(((Jurisdiction) rows.getAdapter().getItem(i)).getName())) {
				rows.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no jurisdiction " + name);
	}

	/**
	 * The first run (no jurisdiction chosen yet): the home screen leads to how-it-works, whose skip
	 * leads to the first-login screen.
	 */
	protected static FirstLoginActivity firstLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the first-run screens", main::isFinishing);
		HowActivity how = next(main, HowActivity.class);
		how.findViewById(R.id.how_skipButton).performClick();
		return next(how, FirstLoginActivity.class);
	}

	/**
	 * Builds the activity that from started last, as the system would.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Logs in through the login screen, as a user would.
	 */
	protected static void logIn(String email, String password) {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_email)).setText(email);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.button_submit).performClick();
		waitFor("the login", login::isFinishing);
	}

	/**
	 * The message of the alert dialog on screen, or null when none shows.
	 */
	protected static String latestAlertMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * How many calls for this path the stand-in server has had.
	 */
	protected static int calls(String path) {
		int n = 0;
		synchronized (server) {
			for (Open010Server.Call call : server.calls) {
				if (call.path.equals(path)) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * The stand-in server's copy of a request.
	 */
	protected static Open010Server.Req serverRequest(String id) {
		synchronized (server) {
			for (Open010Server.Req r : server.requests) {
				if (id.equals(r.service_request_id)) {
					return r;
				}
			}
		}
		throw new AssertionError("no request " + id + " on the server");
	}
}
