/*
 * Shows and edits the signed-in user's profile: a header with avatar and nickname sits above a
 * two-page pager, with page 0 holding the data form and page 1 the configuration form.
 * onPostCreate takes the user from ApplicationController or asks ConfigurationService to load it,
 * and only after that does initView wire up the pager, tab labels, indicator and save button. The
 * save button sends the form values through ConfigurationService.updateUserData and turns the
 * reply into either a refreshed header or a message. One progress dialog is shared by the load,
 * the save and onDestroy, and the header hides while the soft keyboard appears to be open.
 */
package com.zenvemex.iyc.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.custom.CircledImageView;
import com.zenvemex.iyc.fragment.UserConfigFragment;
import com.zenvemex.iyc.fragment.UserDataFragment;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.model.gson.GsonUser;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.net.HttpURLConnection;

public class UserActivity extends BaseActionBarActivity {

	/**
	 * The profile on screen. It is read from ApplicationController in onPostCreate and again in
	 * updateAvatarAndNickname, passed to each fragment the adapter creates, and filled with the
	 * form values before a save.
	 */
	private ApplicationUser user;
	private ViewPager pager;
	private UserAdapter userAdapter;
	private TextView dataTabTextView, configTabTextView;
	private View headerLayout, tabsLayout;
	private CircledImageView user_image;
	private UnderlinePageIndicator indicator;
	private Button saveButton;
	private TextView nick;
	/**
	 * Shared wait dialog, shown in onPostCreate and updateUserData and dismissed by whichever
	 * callback finishes; callers check isShowing first so a second dismiss is skipped.
	 */
	private ProgressDialog dialog;

	/**
	 * Avatar thumbnail options, built in onCreate before any view uses them.
	 */
	private DisplayImageOptions optionsThumb;

	/**
	 * Page fragments, set by UserAdapter when a page is created or restored. updateUserData reads
	 * userData's edit fields, so userData stays null until the pager has built page 0.
	 */
	private UserDataFragment userData;
	private UserConfigFragment userConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Avatars are cached in memory only and decoded at a power-of-two subsample in 16-bit
		// RGB_565 with EXIF orientation applied. The view is cleared before each load so a stale
		// picture does not show.
		optionsThumb = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();

		setContentView(R.layout.activity_user);
		getSupportActionBar().setTitle(getString(R.string.title_user_activity));
		pager = (ViewPager) findViewById(R.id.content_pager_user);
		userAdapter = new UserAdapter(getSupportFragmentManager());
		indicator = (UnderlinePageIndicator) findViewById(R.id.indicator_user);
		headerLayout = findViewById(R.id.relativeLayout);
		tabsLayout = findViewById(R.id.LinearLayout2);
		dataTabTextView = (TextView) findViewById(R.id.textView_1);
		configTabTextView = (TextView) findViewById(R.id.textView_2);
		user_image = (CircledImageView) findViewById(R.id.imageView_bitmap);
		saveButton = (Button) findViewById(R.id.button_submit);
		nick = (TextView) findViewById(R.id.textView_nick);


		//Preparing for reload user data
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.wait));
		dialog.setCancelable(true);

		// After every layout pass, compares the height of the window's root view with the height
		// of this layout to guess whether the soft keyboard is up.
		final View activityRootView = findViewById(R.id.main_layout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Example: a 1920-pixel root with this layout at 1100 gives 820, which is above
				// 400, so the indicator, header and tabs are hidden to leave room for the form.
				// With the layout at 1800 the difference is 120 and they show again.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 400) { // if more than 400 pixels, its probably a keyboard...
					indicator.setVisibility(View.GONE);
					headerLayout.setVisibility(View.GONE);
					tabsLayout.setVisibility(View.GONE);
				}else {

					indicator.setVisibility(View.VISIBLE);
					headerLayout.setVisibility(View.VISIBLE);
					tabsLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		user_image.requestFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Both the title and the home (up) item finish through Utils.finishWithResult, unlike
		// onBackPressed, which reports RESULT_CANCELED. The event still reaches the superclass
		// afterwards.
		case android.R.id.title:
		case android.R.id.home:

			Utils.finishWithResult(this);
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dialog is shown before the user lookup and dismissed here when a user is already
		// available, else when the reload ends.
		dialog.show();
		user = ApplicationController.getApplicationUser();
		// Without a cached user the screen waits for reloadUserData, which calls initView only on
		// success. On failure the pager never gets an adapter and the save button stays unwired.
		if (user == null) {
			reloadUserData();
		} else {
			initView();
			dialog.dismiss();
		}
	}

	/**
	 * Wires up the screen once a user exists. updateAvatarAndNickname runs before setAdapter
	 * because it refreshes the user field that getItem hands to both fragments.
	 */
	private void initView() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateUserData();
			}
		});
		updateAvatarAndNickname();
		pager.setAdapter(userAdapter);
		// Turns off drawing caches for the pager's children.
		pager.setAlwaysDrawnWithCacheEnabled(false);
		pager.setWillNotCacheDrawing(true);
		// Tapping a tab label moves the indicator, which is bound to the pager by setViewPager
		// below, to that page: 1 for configuration, 0 for data.
		configTabTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				indicator.setCurrentItem(1);

			}
		});
		dataTabTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				indicator.setCurrentItem(0);

			}
		});
		indicator.setSelectedColor(getResources().getColor(R.color.black));
		indicator.setBackgroundColor(getResources().getColor(R.color.grey));
		// A delay and fade length of a million milliseconds keep the underline from fading during
		// any normal visit.
		indicator.setFadeDelay(1000000);
		indicator.setFadeLength(1000000);
		indicator.setViewPager(pager);
		// The listener goes on the indicator, which passes page changes on from the pager it is
		// bound to. The selected tab label turns black and the other turns grey.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				if (i == 0) {
					dataTabTextView.setTextColor(getResources().getColor(
							R.color.black));
					configTabTextView.setTextColor(getResources().getColor(
							R.color.grey));
				} else {
					dataTabTextView.setTextColor(getResources().getColor(
							R.color.grey));
					configTabTextView.setTextColor(getResources().getColor(
							R.color.black));
				}
			}

			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
	}

	/**
	 * Two fixed pages, 0 for the data form and 1 for the configuration form, each built from the
	 * current user.
	 */
	class UserAdapter extends FragmentPagerAdapter {

		UserAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 yields the configuration page; getCount limits positions
			// to 0 and 1.
			Fragment fragment = null;
			if (position == 0) {
				// FragmentPagerAdapter calls getItem only when the page's fragment is not already
				// held; instantiateItem below also sets these fields for a restored page.
				userData = UserDataFragment.newInstance(user);
				fragment = userData;
			} else {
				userConfig = UserConfigFragment.newInstance(user);
				fragment = userConfig;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page restored after recreation comes back without getItem, so the fields are set
			// here too.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				userData = (UserDataFragment) fragment;
			} else {
				userConfig = (UserConfigFragment) fragment;
			}
			return fragment;
		}
	}

	// region Reload user data
	private void reloadUserData() {
		// Asks ConfigurationService to reload the profile. The callback closes the wait dialog
		// first, then either reports the failure or builds the screen.
		ConfigurationService.loadUserData(new ServiceUtils.CompletionHandlerWithError() {
			@Override
			public void call(boolean ok, GsonOpen010Error error) {

				if (dialog.isShowing())
					dialog.dismiss();
				if (!ok) {
					// Errors with code 501 or higher go to the global handler; other failures get
					// the profile load message.
					if (error != null && error.code >= 501) {

						ServicesErrorHandler.globalErrorHandler(error, UserActivity.this);
					} else {
						Utils.toast(UserActivity.this, getString(R.string.error_user_profile_load)).show();
					}
				} else {
					// initView gets the user from ApplicationController through
					// updateAvatarAndNickname, not from this callback.
					initView();
				}
			}
		});

	}


	// endregion Reload user data

	@Override
	protected void onDestroy() {
		// The wait dialog closes with the screen, so a load or save that ends later finds it
		// closed.
		if (dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back leaves with RESULT_CANCELED and saves nothing, so unsaved form edits are not sent.
		setResult(RESULT_CANCELED);
		finish();
	}


	//region Update User Data

	public void updateUserData() {
		// Copies the form into user before sending. Each read sits in its own try, so a missing
		// fragment or field leaves that user value unchanged; for the passwords it leaves null,
		// which is what updateUserData then receives.
		dialog.show();
		try {
			user.setFirst_name(userData.editTextFirstName.getText().toString());
		} catch (NullPointerException e) {

		}
		try {
			user.setLast_name(userData.editTextLastName.getText().toString());
		} catch (NullPointerException e) {

		}
		try {
			user.setNickname(userData.editTextUsername.getText().toString());
		} catch (NullPointerException e) {
		}

		String oldPassword = null;
		try {
			oldPassword = userData.editTextOldPass.getText().toString();
		} catch (NullPointerException e) {

		}
		String newPassword = null;
		try {
			newPassword = userData.editTextNewPass.getText().toString();
		} catch (NullPointerException e) {

		}
		// The reply is a GsonUser on success; anything else, null included, goes down the error
		// path.
		ConfigurationService.updateUserData(user, oldPassword,
				newPassword,
				new ServiceUtils.ConnectionCompletionHandler() {

					@Override
					public void call(Object jsonResponse,
							HttpURLConnection cnx, Exception error) {
						boolean errorOnJsonResponse = false;

						if (!(jsonResponse instanceof GsonUser)) {
							errorOnJsonResponse = true;
						}

						if (dialog.isShowing())
							dialog.dismiss();
						if (errorOnJsonResponse) {
							GsonOpen010Error jsonError = null;
							if (jsonResponse instanceof GsonOpen010Error) {
								jsonError = (GsonOpen010Error) jsonResponse;
							}

							// Server descriptions are matched by substring in this order, and the
							// first hit picks the message. For example, a description containing
							// "Nickname already exists" shows the already-exists message, whose
							// click listener puts user's nickname back into the username field.
							if (jsonError != null
									&& jsonError.getDescription(getResources()) != null) {

								if (jsonError.getDescription(getResources()).contains(
										"Nickname was not found")) {

									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_nickname_not_found))
									.show();
								}
								else if (jsonError.getDescription(getResources()).contains(
										"Nickname is too short")){

									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_nickname_short),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													userData.editTextUsername.setText(user.getNickname());
												}
											}
											).show();
								}
								else if(jsonError.getDescription(getResources()).contains(
										"Nickname already exists")){

									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_nickname_already_exists),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													userData.editTextUsername.setText(user.getNickname());
												}
											}
											).show();
								}
								else if(jsonError.getDescription(getResources()).contains(
										"Password must be different")){

									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_nickname_already_exist),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													userData.editTextNewPass.setText(null);
												}
											}
											).show();
									// The new-password field is cleared at once here, and again
									// from the dialog's click listener.
									userData.editTextNewPass.setText(null);
								}
								else if(jsonError.getDescription(getResources()).contains(
										"Old password do not match")){

									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_invalid_password),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													userData.editTextOldPass.setText(null);
													userData.editTextNewPass.setText(null);
												}
											}
											).show();
								}
								else if(jsonError.getDescription(getResources()).contains(
										"Password must at least of 4 characters length")){

									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_password_short),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													userData.editTextNewPass.setText(null);
												}
											}
											).show();
								}
								else if(jsonError.getDescription(getResources()) != null){
									Utils.toast(UserActivity.this, jsonError.getDescription(getResources())).show();
								}
								else {
									Utils.toast(UserActivity.this, getString(R.string.error_user_profile_send_data_failed)).show();
								}
							} else {

								// With no GsonOpen010Error, or one without a description, only the
								// generic update failure is shown.
								Utils.toast(
										UserActivity.this,
										getString(R.string.error_user_profile_update))
										.show();
							}
						} else {

							// The reply is stored in the app's user, which updateAvatarAndNickname reads.
							ApplicationController.getApplicationUser().updateUserData((GsonUser) jsonResponse);
							if (nick == null) nick = (TextView) findViewById(R.id.textView_nick);
							updateAvatarAndNickname();
							Toast.makeText(getBaseContext(), getString(R.string.user_profile_updated),
									Toast.LENGTH_SHORT).show();
							// After a successful save both password fields are emptied, so the
							// next save reads them as empty.
							userData.editTextOldPass.setText(null);
							userData.editTextNewPass.setText(null);
						}
					}

				});
	}


	//endregion Update User Data


	private void updateAvatarAndNickname() {

		// Re-reads the user from ApplicationController each time, so the header and the user field
		// follow the latest saved reply.
		user = ApplicationController.getApplicationUser();

		if (user != null) {
			if (nick == null) nick = (TextView) findViewById(R.id.textView_nick);
			nick.setText(user.getNickname());

			// An avatar that is non-null and that URLUtil accepts as a URL is loaded with
			// optionsThumb; otherwise the placeholder image is set.
			if(user.getAvatar() != null && URLUtil.isValidUrl(user.getAvatar())){
				ImageLoader.getInstance().displayImage(user.getAvatar(), user_image, optionsThumb);
			}else{
				user_image.setImageResource(R.drawable.no_image_cuad);
			}
		}else{
			nick.setText(null);
		}
	}

}
