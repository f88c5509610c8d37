package com.zenvemex.iyc;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.LaunchScreenActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.help.HowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import open010.Open010Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app against the stand-in server, as a device would: splash, first run (how it works,
 * first login, skipped), then the home screen, and prints what the home screen shows. Run by name
 * only (see README); it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Open010Server server = Open010Server.start(0);
		try {
			ApplicationController.getDefaultData().setServer_url(server.getBaseUrl());
			System.out.println("Stand-in server: " + server.getBaseUrl());

			Activity splash = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
			Intent next = waitForStartedActivity(splash);
			System.out.println("Splash -> " + next.getComponent().getShortClassName());

			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			next = waitForHome(main);
			if (next != null) {
				// First run: how it works, then the first-login choice; both are skipped.
				System.out.println("First run -> " + next.getComponent().getShortClassName());
				HowActivity how = Robolectric.buildActivity(HowActivity.class, next).setup().get();
				how.findViewById(R.id.how_skipButton).performClick();
				next = shadowOf(how).getNextStartedActivity();
				System.out.println("Skip -> " + next.getComponent().getShortClassName());

				FirstLoginActivity firstLogin = Robolectric.buildActivity(FirstLoginActivity.class, next).setup().get();
				firstLogin.findViewById(R.id.skipLoginButton).performClick();
				next = shadowOf(firstLogin).getNextStartedActivity();
				System.out.println("Skip login -> " + next.getComponent().getShortClassName());

				main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
				if (waitForHome(main) != null) {
					throw new AssertionError("the home screen did not open");
				}
			}

			printHome(main);
		} finally {
			server.stop();
		}
	}

	/**
	 * Runs the main looper (and with it the splash delay) until the activity starts another one.
	 */
	private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
	}

	/**
	 * The loads run on AsyncTasks whose results are posted to the main looper: idles it with short
	 * real sleeps until the grid has buttons (returns null) or the activity moves on (returns the
	 * intent it started).
	 */
	private static Intent waitForHome(MainActivity main) throws InterruptedException {
		GridView grid = (GridView) main.findViewById(R.id.homeGridView);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (main.isFinishing()) {
				return shadowOf(main).getNextStartedActivity();
			}
			if (grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
				return null;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the home screen did not load");
	}

	private static void printHome(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.homeGridView);
		System.out.println();
		System.out.println("Home screen of " + main.getSupportActionBar().getTitle());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			System.out.println("  [" + ((TextView) cell.findViewById(R.id.textView)).getText() + "]");
		}
		Menu menu = shadowOf(main).getOptionsMenu();
		if (menu != null) {
			System.out.println("Menu:");
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					System.out.println("  " + menu.getItem(i).getTitle());
				}
			}
		}
	}
}
