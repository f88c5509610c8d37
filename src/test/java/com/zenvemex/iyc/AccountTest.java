/*
 * Runs the app's account flows in Robolectric against the in-process Open010Server held in the
 * inherited server field, and checks both what the screens show and what the server recorded. Each
 * test starts the home screen and reaches the login, profile or editor through the profile menu
 * entry. It then clicks views and uses waitFor to poll until background work has landed. Every
 * read or write of the server's collections is done inside synchronized (server). A failure
 * injected through server.failures is removed in a finally block, so later steps and tests meet a
 * normally answering endpoint.
 */
package com.zenvemex.iyc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.google.android.gms.common.api.AccountChooserActivity;
import com.zenvemex.iyc.activity.FirstLoginActivity;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.MainActivity;
import com.zenvemex.iyc.activity.ProfileActivity;
import com.zenvemex.iyc.activity.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import open010.Open010Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the home screen: e-mail login and its refusals, registration, password
 * recovery, Google and Facebook logins, the profile, its editing, logout and the token refresh.
 */
public class AccountTest extends AppTestBase {

	@Test
	public void logInWithEmailFromTheMenu() {
		MainActivity main = startHome();
		// Before any login the profile menu entry carries the login title; after the login it must
		// switch to the profile title.
		assertEquals(str(R.string.title_login), profileEntryTitle(main));
		LoginActivity login = openLogin(main);
		// The address is typed in mixed case, but the stored user's e-mail is expected in lower
		// case after the login.
		submit(login, "Ana@example.com", "secret1");
		// The login runs off the main thread, so the test polls until the activity finishes
		// instead of asserting at once.
		waitFor("the login", login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(str(R.string.loading_welcome), ShadowToast.getTextOfLatestToast());
		assertTrue(ApplicationUser.isUserLoggedIn());
		assertEquals("ana@example.com", ApplicationController.getApplicationUser().getEmail());
		assertEquals(str(R.string.title_user_profile), profileEntryTitle(main));
	}

	@Test
	public void logInRefusals() {
		LoginActivity login = openLogin(startHome());
		// Counting login calls before the three bad submissions shows that the client refused them
		// itself, without reaching the server.
		int calls = calls("/api/login_process");
		// A blank e-mail must give the empty-fields message rather than a format error.
		submit(login, "  ", "secret1");
		assertEquals(str(R.string.error_login_empty_email_and_password), latestAlertMessage());
		// An address without a dot after the @ is expected to be refused as invalid.
		submit(login, "ana@example", "secret1");
		assertEquals(str(R.string.error_login_invalid_email), latestAlertMessage());
		// A five-character password is refused as too short.
		submit(login, "ana@example.com", "abcde");
		assertEquals(str(R.string.error_login_short_password), latestAlertMessage());
		assertEquals("refused before any call", calls, calls("/api/login_process"));

		// A wrong password: the server's invalid_grant offers to recover the password
		submit(login, "ana@example.com", "wrong-password");
		// The loading dialog stays open and swaps its message, so the wait reads that message
		// through loadingMessage.
		waitFor("the invalid-user prompt", () -> loadingMessage(login).equals(str(R.string.login_user_invalid_title)));
		assertFalse(ApplicationUser.isUserLoggedIn());
		// On this prompt the cancel button leads to the recover-password dialog instead of just
		// closing.
		login.getLoadingDialog().findViewById(R.id.loadingCancelButton).performClick();
		AlertDialog recover = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the recover-password dialog opens", recover.isShowing());
		assertNotNull(recover.findViewById(R.id.email));
	}

	@Test
	public void registerWhenTheServerAnswers901() {
		LoginActivity login = openLogin(startHome());
		submit(login, "new.account@example.com", "newpass1");
		// For an unknown address the loading dialog offers to register, and its retry button
		// confirms the registration.
		waitFor("the register prompt", () -> loadingMessage(login).equals(str(R.string.login_register_message)));
		login.getLoadingDialog().findViewById(R.id.loadingRetryButton).performClick();
		waitFor("the login", login::isFinishing);

		synchronized (server) {
			Open010Server.User user = server.users.get("new.account@example.com");
			assertNotNull("registered on the server", user);
			assertEquals("newpass1", user.password);
		}
		assertTrue(ApplicationUser.isUserLoggedIn());
		assertEquals("new.account@example.com", ApplicationController.getApplicationUser().getEmail());
	}

	@Test
	public void recoverPassword() {
		LoginActivity login = openLogin(startHome());
		// The reset link opens a dialog that holds its own e-mail field.
		login.findViewById(R.id.resetPasswordTextView).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.email)).setText("Bob@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the success message", () -> str(R.string.login_recover_password_success).equals(latestAlertMessage()));
		synchronized (server) {
			// The address typed in mixed case is recorded on the server in lower case.
			assertTrue(server.recoveries.contains("bob@example.com"));
		}
	}

	@Test
	public void logInWithGoogleThroughTheAccountChooser() {
		// Adds a Google-type account to the shadow AccountManager, so the account chooser has a
		// row to pick.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("carol.gee@example.com", "com.google"));
		LoginActivity login = openLogin(startHome());
		chooseGoogleAccount(login);
		waitFor("the Google login", login::isFinishing);

		synchronized (server) {
			Open010Server.User user = server.users.get("carol.gee@example.com");
			assertNotNull("the Google user on the server", user);
			// The server record holds the first and last names as separate fields for the Google
			// user.
			assertEquals("Carol", user.first_name);
			assertEquals("Gee", user.last_name);
		}
		assertTrue(ApplicationUser.isUserLoggedIn());
		assertEquals("carol.gee@example.com", ApplicationController.getApplicationUser().getEmail());
	}

	@Test
	public void logInWithGoogleWithTheAccountChosenBefore() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("carol.gee@example.com", "com.google"));
		MainActivity main = startHome();
		String path = "/api/login_google_process";
		int calls = calls(path);
		synchronized (server) {
			// Makes the Google login endpoint answer 503, so the first attempt chooses the account
			// but the login itself fails.
			server.failures.put(path, 503);
		}
		try {
			LoginActivity refused = openLogin(main);
			chooseGoogleAccount(refused);
			// Waits for exactly one more call and a closed loading dialog, which means the refusal
			// has been handled.
			waitFor("the refused Google login", () -> calls(path) == calls + 1 && !refused.getLoadingDialog().isShowing());
		} finally {
			// Removing the injected failure in finally keeps the endpoint working for the second
			// attempt and for later tests.
			synchronized (server) {
				server.failures.remove(path);
			}
		}

		// Later the Google client connects at once with that account; a press signs in with it
		LoginActivity login = openLogin(main);
		// Lets the Google client connect with the remembered account before the button is pressed.
		finishBackgroundWork();
		login.findViewById(R.id.google_button).performClick();
		// No alert may appear, because the account was chosen before and the press signs in
		// directly.
		assertNull(latestAlertMessage());
		waitFor("the Google login", login::isFinishing);
		assertEquals("carol.gee@example.com", ApplicationController.getApplicationUser().getEmail());
	}

	@Test
	public void logInWithFacebookFromTheFirstRun() {
		// Primes the Facebook profile that the first-run Facebook login receives.
		Request.setMe("Dora", "Face", "dora.face@example.com");
		FirstLoginActivity first = firstLogin();
		first.findViewById(R.id.authButtonFaceBook).performClick();
		waitFor("the Facebook login", first::isFinishing);

		// After a first-run login the app moves on to the home screen.
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		synchronized (server) {
			// The server keeps this user under a different address from the one primed for the
			// profile.
			Open010Server.User user = server.users.get("dora.face@facebook.example");
			assertNotNull("the Facebook user on the server", user);
			assertTrue(user.facebook_token.startsWith("facebook-"));
		}
		assertTrue(ApplicationUser.isUserLoggedIn());
		assertEquals("Dora", ApplicationController.getApplicationUser().getFirst_name());
	}

	@Test
	public void profileShowsOwnAndFollowedCounts() {
		MainActivity main = startHome();
		logIn("ana@example.com", "secret1");
		ProfileActivity profile = openProfile(main);
		// The expected numbers come from the server's own data for jurisdiction 1 and account u1:
		// own requests by account, followed requests through the follower sets.
		int own = 0, followed = 0;
		synchronized (server) {
			for (Open010Server.Req r : server.requests) {
				if ("1".equals(r.jurisdiction_id) && "u1".equals(r.account_id)) {
					own++;
				}
				Set<String> followers = server.follows.get(r.service_request_id);
				if ("1".equals(r.jurisdiction_id) && followers != null && followers.contains("u1")) {
					followed++;
				}
			}
		}
		// Both counts must be above zero, so that a zero shown by default cannot pass the check.
		assertTrue(own > 0 && followed > 0);
		String ownText = String.valueOf(own), followedText = String.valueOf(followed);
		TextView ownCount = (TextView) profile.findViewById(R.id.ownRequestsCountTextView);
		// The followed count is shown in the view with id textView5.
		TextView followedCount = (TextView) profile.findViewById(R.id.textView5);
		waitFor("the counts", () -> ownText.equals(ownCount.getText().toString()) && followedText.equals(followedCount.getText().toString()));
		assertEquals("ana", ((TextView) profile.findViewById(R.id.textView_nick)).getText().toString());
	}

	@Test
	public void editProfilePasswordAndNotifications() {
		// A fresh server user keeps these edits away from the users that other tests log in with.
		UserActivity user = openEditorOfNewUser("edit.me@example.com", "editme");
		text(user, R.id.editTextUsername).setText("edited");
		text(user, R.id.editTextOldPass).setText("oldpass1");
		text(user, R.id.editTextNewPass).setText("newpass2");
		((CompoundButton) user.findViewById(R.id.switchEmailAlerts)).setChecked(false);
		((CompoundButton) user.findViewById(R.id.switchAppFollows)).setChecked(false);
		user.findViewById(R.id.button_submit).performClick();
		waitFor("the update", () -> str(R.string.user_profile_updated).equals(ShadowToast.getTextOfLatestToast()));

		synchronized (server) {
			Open010Server.User u = server.users.get("edit.me@example.com");
			assertEquals("edited", u.nickname);
			assertEquals("newpass2", u.password);
			// The two switched-off settings become false, and the untouched app alerts setting
			// must stay true.
			assertFalse(u.email_notification.get("alerts"));
			assertFalse(u.app_notification.get("follows"));
			assertTrue(u.app_notification.get("alerts"));
		}
		// After a successful save the new-password field is emptied.
		assertEquals("", text(user, R.id.editTextNewPass).getText().toString());
	}

	@Test
	public void editorShowsTheNotificationSettingsOfTheServer() {
		// The server user has e-mail notifications for comments turned off, and the editor's
		// switches must mirror that.
		UserActivity user = openEditor(newServerUser("quiet@example.com", "quiet", "comments"));
		assertFalse(((CompoundButton) user.findViewById(R.id.switchEmailComments)).isChecked());
		assertTrue(((CompoundButton) user.findViewById(R.id.switchEmailAlerts)).isChecked());
	}

	@Test
	public void savedProfileIsKeptOnTheDevice() {
		UserActivity user = openEditorOfNewUser("keep.me@example.com", "keepme");
		text(user, R.id.editTextUsername).setText("kept");
		user.findViewById(R.id.button_submit).performClick();
		waitFor("the update", () -> str(R.string.user_profile_updated).equals(ShadowToast.getTextOfLatestToast()));
		// Read back from storage, as after a restart
		ApplicationController.getApplicationUser().updateUserData(null);
		// The nickname read back from storage must be the saved one, not only the one held in
		// memory.
		assertEquals("kept", ApplicationController.getApplicationUser().getNickname());
	}

	@Test
	public void editorTurnedWhileOpenStillSaves() {
		String email = newServerUser("turn.me@example.com", "turnme");
		MainActivity main = startHome();
		logIn(email, "oldpass1");
		ProfileActivity profile = openProfile(main);
		profile.findViewById(R.id.go_edit).performClick();
		// Builds the editor from the intent the profile started and then recreates it, as a
		// rotation does; the save must still reach the server.
		ActivityController<UserActivity> editor = Robolectric.buildActivity(UserActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
		UserActivity user = editor.recreate().get();
		text(user, R.id.editTextUsername).setText("turned");
		user.findViewById(R.id.button_submit).performClick();
		waitFor("the update", () -> str(R.string.user_profile_updated).equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			assertEquals("turned", server.users.get(email).nickname);
		}
	}

	@Test
	public void editProfileServerRefusalsAreMapped() {
		UserActivity user = openEditorOfNewUser("refuse.me@example.com", "refuseme");

		// A two-character nickname is refused by the server, and the refusal is mapped to the
		// short-nickname message.
		text(user, R.id.editTextUsername).setText("ab");
		user.findViewById(R.id.button_submit).performClick();
		waitFor("the short-nickname message", () -> str(R.string.error_user_profile_nickname_short).equals(latestAlertMessage()));
		// pressOk dismisses the message and idles the main looper, so the next submission starts
		// with nothing pending.
		pressOk();
		text(user, R.id.editTextUsername).setText("refuseme");

		text(user, R.id.editTextOldPass).setText("not-my-password");
		text(user, R.id.editTextNewPass).setText("newpass2");
		user.findViewById(R.id.button_submit).performClick();
		waitFor("the wrong-password message", () -> str(R.string.error_user_profile_invalid_password).equals(latestAlertMessage()));
		pressOk();
		// After a wrong old password the old-password field is cleared.
		assertEquals("", text(user, R.id.editTextOldPass).getText().toString());
		synchronized (server) {
			Open010Server.User u = server.users.get("refuse.me@example.com");
			assertEquals("refuseme", u.nickname);
			// Neither refusal changed the server's nickname or password.
			assertEquals("oldpass1", u.password);
		}
	}

	@Test
	public void logOut() {
		MainActivity main = startHome();
		logIn("bob@example.com", "secret2");
		assertEquals(str(R.string.title_user_profile), profileEntryTitle(main));
		ProfileActivity profile = openProfile(main);
		// Counting logout calls before the press shows that the server call happens even though
		// the screen closes at once.
		int logouts = calls("/api/logout");
		profile.findViewById(R.id.button_logout).performClick();

		// The profile closes and the tokens are dropped on the main thread, while the server call
		// is only waited for afterwards.
		assertTrue(profile.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertFalse(ApplicationUser.isUserLoggedIn());
		assertEquals(null, ApplicationUser.getRefreshToken());
		waitFor("the logout call", () -> calls("/api/logout") > logouts);
		assertEquals(str(R.string.title_login), profileEntryTitle(main));
		shadowOf(main).clickMenuItem(R.id.action_profile);
		// Once logged out, the same menu entry leads to the login screen again.
		next(main, LoginActivity.class);
	}

	@Test
	public void expiredAccessTokenIsRefreshedAndTheCallRepeated() {
		MainActivity main = startHome();
		logIn("bob@example.com", "secret2");
		String oldToken = ApplicationUser.getAccessToken();
		// Makes the server refuse the current access token on the next call.
		server.expireTokens();
		int refreshes = calls("/oauth/v2/token");
		int owns = calls("/api/requests_owns.json");
		openProfile(main);
		// Two more calls are needed: the first is refused with the expired token, and the second
		// is repeated after the refresh.
		waitFor("the own requests, asked again", () -> calls("/api/requests_owns.json") >= owns + 2);

		assertTrue("the refresh grant was used", calls("/oauth/v2/token") > refreshes);
		assertTrue(ApplicationUser.isUserLoggedIn());
		// The refresh must have stored a new access token.
		assertFalse(oldToken.equals(ApplicationUser.getAccessToken()));
	}

	// Helpers

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static LoginActivity openLogin(MainActivity main) {
		// The same menu item opens the login or the profile, depending on whether a user is logged
		// in.
		shadowOf(main).clickMenuItem(R.id.action_profile);
		return next(main, LoginActivity.class);
	}

	private static ProfileActivity openProfile(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_profile);
		return next(main, ProfileActivity.class);
	}

	/**
	 * A new user on the server (password oldpass1), logged in, on the profile editor.
	 */
	private static UserActivity openEditorOfNewUser(String email, String nickname) {
		return openEditor(newServerUser(email, nickname));
	}

	/**
	 * A new user on the server with password oldpass1 and, off for e-mail, the given notifications.
	 */
	private static String newServerUser(String email, String nickname, String... emailOff) {
		Open010Server.User account = new Open010Server.User();
		// The account id is derived from the nickname, so each user made here gets its own id.
		account.account_id = "acc-" + nickname;
		account.email = email;
		account.password = "oldpass1";
		account.nickname = nickname;
		for (String kind : emailOff) {
			// Only the kinds named here are turned off for e-mail; every other notification keeps
			// its default.
			account.email_notification.put(kind, false);
		}
		synchronized (server) {
			server.users.put(email, account);
		}
		return email;
	}

	/**
	 * Logs the server user in on this device and opens the profile editor.
	 */
	private static UserActivity openEditor(String email) {
		MainActivity main = startHome();
		logIn(email, "oldpass1");
		ProfileActivity profile = openProfile(main);
		profile.findViewById(R.id.go_edit).performClick();
		UserActivity user = next(profile, UserActivity.class);
		// The editor's fields may appear only after its pages are built, so the wait needs both
		// the username field and an e-mail switch.
		waitFor("the user pages", () -> user.findViewById(R.id.editTextUsername) != null && user.findViewById(R.id.switchEmailAlerts) != null);
		return user;
	}

	private static void submit(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.user_email)).setText(email);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.button_submit).performClick();
	}

	/**
	 * Presses the Google button and picks the first account in the stand-in account chooser, whose
	 * result goes back to the login as the sign-in resolution's.
	 */
	private static void chooseGoogleAccount(LoginActivity login) {
		login.findViewById(R.id.google_button).performClick();
		// The sign-in resolution is expected with request code 0, and the result below is
		// delivered with that same code.
		assertEquals(0, shadowOf(login).getLastIntentSenderRequest().requestCode);
		// Sending the recorded intent sender starts the account chooser activity.
		shadowOf(login).getLastIntentSenderRequest().send();
		Intent chooserIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity chooser = Robolectric.buildActivity(AccountChooserActivity.class, chooserIntent).setup().get();
		ListView accounts = (ListView) chooser.findViewById(android.R.id.list);
		// Clicking the first row picks the account added to the AccountManager.
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// Delivers the chooser's result to the login as the result of the resolution request.
		shadowOf(login).callOnActivityResult(0, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	private static EditText text(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the button press before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The message of the login's LoadingDialog while it shows, else "".
	 */
	private static String loadingMessage(LoginActivity login) {
		Dialog dialog = login.getLoadingDialog();
		// Returning "" while the dialog is hidden lets the waitFor predicates call equals without
		// a null check.
		return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.loadingMessageTextView)).getText().toString() : "";
	}

	private static String profileEntryTitle(MainActivity main) {
		// Back on the home screen: onResume refreshes the menu
		main.supportInvalidateOptionsMenu();
		// The menu is rebuilt asynchronously, so the test waits until it exists before reading the
		// title.
		waitFor("the menu", () -> shadowOf(main).getOptionsMenu() != null);
		return shadowOf(main).getOptionsMenu().findItem(R.id.action_profile).getTitle().toString();
	}
}
