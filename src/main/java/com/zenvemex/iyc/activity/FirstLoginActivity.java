/*
 * Shows the first-run login screen with five ways on: Google sign-in, Facebook login, email login
 * or registration (both open MainActivity with "show_login" set to true), and skipping straight to
 * MainActivity, plus a link to the terms. The Google and Facebook services are created in onCreate
 * and driven by the activity's lifecycle. Google connects in onStart, disconnects in onStop, and
 * has its sign-in progress saved and restored across recreation. The Facebook UI helper receives
 * onCreate, onResume, onPause, saved state and activity results. When a service reports success
 * through onLoginSuccessful, a wait dialog covers the profile load, and the activity either moves
 * on to MainActivity or handles the error.
 */
package com.zenvemex.iyc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.LoginButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.FacebookLoginService;
import com.zenvemex.iyc.service.GoogleLoginService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.LoadingDialog;

/**
 * Display a view with a background, a login button from google plus and a skip
 * login
 * 
 * 
 */
public class FirstLoginActivity extends Activity implements
		GoogleLoginService.ConnectionDelegate, FacebookLoginService.FacebookLoginDelegate {

	/**
	 * <b>true</b> if you press back again to exit.
	 */
	private boolean doubleBackToExitPressedOnce;

	/**
	 * Created in onCreate; onResume, onPause, onSaveInstanceState and onActivityResult all
	 * dereference its UI helper, so it must be assigned before any of them runs.
	 */
	private FacebookLoginService facebookLoginService;

	/**
	 * Google+ service for do login
	 */
	private GoogleLoginService mGoogleLoginService;

	/**
	 * Created lazily by getLoadingDialog; the same instance shows the wait message and the
	 * error-with-retry message.
	 */
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Options for the jurisdiction logo: disk caching, exact scaling to the view, full-colour
		// bitmaps, EXIF orientation applied and a 200 ms fade-in.
		final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(200)).build();

		setContentView(R.layout.activity_first_login);
		RelativeLayout loginRelativeLayout = (RelativeLayout) findViewById(R.id.loginRelativeLayout);
		ImageView logoImageView = (ImageView) findViewById(R.id.logoImageView);
		final Button googleButton = (Button) findViewById(R.id.googleButton);

		mGoogleLoginService = new GoogleLoginService(this);
		// Restores the Google sign-in state written in onSaveInstanceState, falling back to
		// STATE_DEFAULT if the key is missing, so a sign-in already in progress carries on after
		// recreation such as rotation.
		if (savedInstanceState != null) {
			mGoogleLoginService.setSignInProgress(savedInstanceState.getInt(
					GoogleLoginService.SAVED_PROGRESS, GoogleLoginService.STATE_DEFAULT));
		}

		googleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mGoogleLoginService.loginWithGoogle();
			}
		});

		final Button skipLoginButton = (Button) findViewById(R.id.skipLoginButton);
		skipLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToHome();

			}
		});

		final Button connectWithEmailButton = (Button) findViewById(R.id.connectWithEmailButton);
		connectWithEmailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainActivityLogin = new Intent(FirstLoginActivity.this,
						MainActivity.class);
				// The "show_login" flag is read by MainActivity; finish() removes this screen so
				// Back does not return to it.
				mainActivityLogin.putExtra("show_login", true);
				startActivity(mainActivityLogin);
				finish();
			}
		});

		final TextView termsAndConditionsTextView = (TextView) findViewById(R.id.termsAndConditionsTextView);
		termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent termsAndConditionsIntent = new Intent(
						FirstLoginActivity.this, TermsActivity.class);
				startActivity(termsAndConditionsIntent);

			}
		});

		final Button registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainActivityLogin = new Intent(FirstLoginActivity.this,
						MainActivity.class);
				mainActivityLogin.putExtra("show_login", true);
				startActivity(mainActivityLogin);
				finish();
			}
		});

		// Start animation
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.slide_up);
		loginRelativeLayout.startAnimation(animation);

		// Set image of jurisdiction

		if (ApplicationController.getCurrentJurisdiction() != null
				&& ApplicationController.getCurrentJurisdiction()
						.getLogin_image() != null) {
			// The logo is replaced only when the jurisdiction gives a valid URL; otherwise the
			// layout's own image stays.
			if (URLUtil.isValidUrl(ApplicationController
					.getCurrentJurisdiction().getLogin_image())) {
				ImageLoader.getInstance().displayImage(
						ApplicationController.getCurrentJurisdiction()
								.getLogin_image(), logoImageView,
						defaultOptions);
			}
		}
		// The Facebook helper has to receive onCreate with the saved state before the LoginButton
		// below is configured.
		facebookLoginService = new FacebookLoginService(this);
		// Facebook sdk

		facebookLoginService.getUiHelper().onCreate(savedInstanceState);
		LoginButton authButton = (LoginButton) findViewById(R.id.authButtonFaceBook);
		authButton.setReadPermissions(FacebookLoginService.FACEBOOK_PERMISSIONS);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back.
		outState.putInt(GoogleLoginService.SAVED_PROGRESS,
				mGoogleLoginService.getSignInProgress());
		facebookLoginService.getUiHelper().onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		facebookLoginService.getUiHelper().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		facebookLoginService.getUiHelper().onPause();
	}

	/**
	 * Skip Login, go to home
	 */
	private void goToHome() {
		Intent homeIntent = new Intent(this, MainActivity.class);
		startActivity(homeIntent);
		finish();
	}

	public void onStart() {
		super.onStart();
		// Connect to Google plus
		mGoogleLoginService.connect();
	}

	public void onStop() {
		super.onStop();
		// Disconnect from google plus
		mGoogleLoginService.disconnect();
	}

	/**
	 * Passes activity results on to the Google and Facebook login services
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RC_SIGN_IN is routed to the Google service, but every result, that one included, is
		// also passed to the Facebook UI helper.
		switch (requestCode) {
		case GoogleLoginService.RC_SIGN_IN:
			mGoogleLoginService.processActivityResult(resultCode);
			break;
		}
		facebookLoginService.getUiHelper().onActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The first press shows a toast and sets the flag, and a runnable clears it after 2000 ms.
		// A second press inside that window reaches super.onBackPressed and exits; a press after
		// it starts the cycle again.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, getString(R.string.exit_msg_2),
					Toast.LENGTH_SHORT).show();
			doubleBackToExitPressedOnce = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;

				}
			}, 2000);
		}
	}

	@Override
	public void onLoginSuccessful() {
		// The wait dialog stays up until the callback in reloadUserData dismisses it.
		showWaitDialog();
		// Load user profile data from iYc
		reloadUserData();

	}

	/**
	 * Load data user
	 */
	public void reloadUserData() {
		ConfigurationService
				.loadUserData(new ServiceUtils.CompletionHandlerWithError() {

					@Override
					public void call(boolean success, GsonOpen010Error error) {
						// Dismissed before branching, so the wait message is cleared on both
						// success and failure.
						dismissDialog();

						if (success) {
							Toast.makeText(FirstLoginActivity.this,
									getString(R.string.loading_welcome),
									Toast.LENGTH_SHORT).show();
							goToHome();
						} else {
							// Error loading user data
							if(error!=null&&error.code >= 501){
					    		ServicesErrorHandler.globalErrorHandler(error,FirstLoginActivity.this);
					    	} else {
							getLoadingDialog().showErrorWithMessage(
									getString(R.string.error_user_profile_load),
									false, new LoadingDialog.OnActionListener() {
										@Override
										public void onRetry() {
											// Retry issues the same request again, and its
											// callback goes through this same branching.
											reloadUserData();
										}

										@Override
										public void onCancel() {
											getLoadingDialog().hide();
										}
									});
					    	}
						}

					}
				});
	}

	public LoadingDialog getLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(FirstLoginActivity.this);
		}
		return loadingDialog;
	}

	@Override
	public void showWaitDialog() {
		getLoadingDialog().showWithMessage(
				getResources().getString(R.string.login_process));

	}

	@Override
	public void dismissDialog() {
		// Checked first so hide() is called only on a dialog that is showing.
		if (getLoadingDialog().isShowing()) {
			getLoadingDialog().hide();
		}

	}

}
