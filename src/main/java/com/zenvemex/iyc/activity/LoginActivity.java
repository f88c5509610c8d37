/*
 * Signs a user in by e-mail and password, or through the Google and Facebook services, and once a
 * token is stored it loads the user profile and finishes with RESULT_OK. The submit button checks
 * the input locally, shows the shared loading dialog, remembers the credentials and calls login.
 * The login callback sends each server answer to one of four outcomes: a profile reload, a
 * register prompt, a recover-password prompt or a toast. A single lazily built LoadingDialog
 * serves for waiting, errors and prompts, so the prompts set their own title and button labels
 * before they show. The Google and Facebook helpers are driven from the lifecycle callbacks and
 * onActivityResult, and onLoginSuccessful runs the same wait-and-reload path as a password login.
 */
package com.zenvemex.iyc.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.LoginButton;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.custom.AutoHintEditText;
import com.zenvemex.iyc.custom.HintEditText;
import com.zenvemex.iyc.model.gson.GsonAuthenticationObject;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.FacebookLoginService;
import com.zenvemex.iyc.service.GoogleLoginService;
import com.zenvemex.iyc.service.LoginService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActionBarActivity implements
		LoginService.LoginDelegate, GoogleLoginService.ConnectionDelegate,
		FacebookLoginService.FacebookLoginDelegate {

	private static final String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";

	private Pattern email_pattern;

	/**
	 * Set on submit just before login; read only by the register prompt when the server answers
	 * code 901.
	 */
	private String current_email;
	private String current_passw;
	private LoadingDialog loadingDialog;
	/**
	 * Recover-password dialog, built once in onCreate and shown from both the reset link and
	 * showRecoverPasswordDialog.
	 */
	private Dialog dialog;
	/**
	 * Kept as a field so the positive button can read the e-mail field at click time.
	 */
	private View view_dialog;
	private GoogleLoginService mGoogleLoginService;
	private FacebookLoginService facebookLoginService;
	private HintEditText password;
	private AutoHintEditText username;

	/**
	 * Fetches the profile after a token has been stored; success toasts a welcome and finishes
	 * with RESULT_OK. Errors with code 501 or above go to the global handler. Any other failure,
	 * including a null error, shows a retry dialog whose retry calls this method again.
	 */
	private void reloadUserData() {
		ConfigurationService
				.loadUserData(new ServiceUtils.CompletionHandlerWithError() {

					@Override
					public void call(boolean success, GsonOpen010Error error) {
						// Hides the wait message first; the failure branch then reuses the same
						// dialog in error mode.
						dismissDialog();
						if (success) {
							Toast.makeText(LoginActivity.this,
									getString(R.string.loading_welcome),
									Toast.LENGTH_SHORT).show();
							finishWithResult();
						} else {
							if (error != null && error.code >= 501) {
								ServicesErrorHandler.globalErrorHandler(error,
										LoginActivity.this);
							} else {
								// A register prompt before may have left its title and labels.
								getLoadingDialog().setWaitTextViewText(
										getString(R.string.error_title_default));
								getLoadingDialog().setRetryButtonText(
										getString(R.string.loading_retry));
								getLoadingDialog().setCancelButtonText(
										getString(R.string.loading_cancel));
								getLoadingDialog()
										.showErrorWithMessage(
												getString(R.string.error_user_profile_load),
												false,
												new LoadingDialog.OnActionListener() {

													@Override
													public void onRetry() {
														reloadUserData();
													}

													@Override
													public void onCancel() {
														getLoadingDialog()
																.hide();
													}
												});
							}
						}
					}
				});
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.title_login));

		Button button_google = (Button) findViewById(R.id.google_button);
		TextView termsTextView = (TextView) findViewById(R.id.textView_tac);
		email_pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);

		mGoogleLoginService = new GoogleLoginService(this);
		// Restores the Google sign-in progress written in onSaveInstanceState, with STATE_DEFAULT
		// when the key is absent.
		if (savedInstanceState != null) {
			mGoogleLoginService.setSignInProgress(savedInstanceState.getInt(
					GoogleLoginService.SAVED_PROGRESS, GoogleLoginService.STATE_DEFAULT));
		}

		facebookLoginService = new FacebookLoginService(this);
		// The Facebook UI helper is given every lifecycle call, and onResume, onPause,
		// onSaveInstanceState and onActivityResult forward to it as well.
		facebookLoginService.getUiHelper().onCreate(savedInstanceState);

		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
		authButton.setReadPermissions(FacebookLoginService.FACEBOOK_PERMISSIONS);

		button_google.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mGoogleLoginService.loginWithGoogle();
			}
		});

		termsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						TermsActivity.class);
				// onActivityResult has no case for 9321, so the result of the terms screen only
				// reaches the Facebook helper.
				startActivityForResult(intent, 9321);
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Inflated with a null parent because an AlertDialog has none yet, which is why the
		// InflateParams lint is suppressed.
		view_dialog = inflater.inflate(R.layout.custom_view_recover_password,
				null);
		builder.setView(view_dialog);
		builder.setTitle(getString(R.string.login_recover_password_dialog_title));
		builder.setNegativeButton(
				getString(R.string.login_recover_password_dialog_negative_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(
				getString(R.string.login_recover_password_dialog_positive_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String email = ((HintEditText) view_dialog
								.findViewById(R.id.email)).getText().toString();
						// Only input that is blank after trimming is refused; a non-blank value is
						// sent untrimmed and without a format check.
						if (!email.trim().isEmpty()) {
							resetPassword(email);
						} else {
							Utils.toast(
									LoginActivity.this,
									getString(R.string.error_recover_password))
									.show();
						}
					}
				});

		// Created once, so the reset link and the invalid-grant prompt share one dialog and its
		// text field.
		dialog = builder.create();

		final AccountManager manager = AccountManager.get(this);
		final Account[] accounts = manager.getAccounts();
		// The set drops an address shared by several accounts; the list built from it follows
		// HashSet order, so the suggestion order is unspecified.
		final Set<String> emailSet = new HashSet<String>();

		// Offer the device's account e-mail addresses as suggestions
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				emailSet.add(account.name);
			}
		}

		final List<String> emails = new ArrayList<String>(emailSet);

		TextView resetPasswordTextView = (TextView) findViewById(R.id.resetPasswordTextView);
		resetPasswordTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		username = (AutoHintEditText) findViewById(R.id.user_email);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, emails);
		username.setAdapter(adapter);
		password = (HintEditText) findViewById(R.id.user_password);

		Button button_submit = (Button) findViewById(R.id.button_submit);
		button_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = username.getText().toString();
				String pass = password.getText().toString();

				// Checks run in order: blank fields, then e-mail format, then a length of at least
				// 6 counted on the untrimmed password, so " abcde" (six characters) passes.
				if (email == null || pass == null || pass.trim().isEmpty()
						|| email.trim().isEmpty()) {
					Utils.toast(
							LoginActivity.this,
							getString(R.string.error_login_empty_email_and_password))
							.show();
					return;
				}
				Matcher matcher = email_pattern.matcher(email);
				if (!matcher.matches()) {
					Utils.toast(LoginActivity.this,
							getString(R.string.error_login_invalid_email))
							.show();
					return;
				} else if (pass.length() < 6) {
					Utils.toast(
							LoginActivity.this,
							getString(R.string.error_login_short_password))
							.show();
					return;
				}
				getLoadingDialog().showWithMessage(
						getString(R.string.login_dialog_login_message));

				// Kept for showRegisterDialog, which resends the same credentials with register
				// set to true.
				current_passw = pass;
				current_email = email;

				login(email, pass, false);
			}

		});

	}

	/**
	 * Creates the dialog on first use; every later call returns the same instance.
	 */
	public LoadingDialog getLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		return loadingDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tests the field first so that destroying the screen never builds a dialog only to check
		// it.
		if (loadingDialog != null && getLoadingDialog().isShowing()) {
			getLoadingDialog().dismiss();
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(GoogleLoginService.SAVED_PROGRESS, mGoogleLoginService.getSignInProgress());
        facebookLoginService.getUiHelper().onSaveInstanceState(outState);
	}

	/**
	 * Shows the login wait message, then either hides it and toasts on success or, for errors
	 * below 501 or null, offers a retry that resends the same e-mail.
	 */
	private void resetPassword(final String email) {
		getLoadingDialog().showWithMessage(
				getResources().getString(R.string.login_dialog_login_message));

		ConfigurationService.resetPassword(email,
				new ServiceUtils.CompletionHandlerWithError() {
					@Override
					public void call(boolean success, GsonOpen010Error error) {
						if (success) {
							getLoadingDialog().hide();
							Utils.toastMessageResetPasswordSent(
									LoginActivity.this,
									getString(R.string.login_recover_password_success))
									.show();
						} else {
							if (error != null && error.code >= 501) {
								ServicesErrorHandler.globalErrorHandler(error,
										LoginActivity.this);
							} else {
								getLoadingDialog().setRetryButtonText(
										getString(R.string.loading_retry));
								getLoadingDialog().setCancelButtonText(
										getString(R.string.loading_cancel));
								getLoadingDialog()
										.showErrorWithMessage(
												getString(R.string.error_recover_password),
												false,
												new LoadingDialog.OnActionListener() {

													@Override
													public void onRetry() {
														resetPassword(email);
													}

													@Override
													public void onCancel() {
														getLoadingDialog()
																.hide();
													}
												});
							}
						}
					}
				});

	}

	/**
	 * The register flag is false for a normal sign-in and true only from the register prompt.
	 */
	private void login(String email, String pass, boolean register) {
		ConfigurationService.loginUser(email, pass, register,
				new ServiceUtils.ConnectionCompletionHandler() {

					@Override
					public void call(Object o, HttpURLConnection conn,
							Exception ex) {

						// The loading dialog is hidden before the result is classified, whatever
						// the outcome.
						getLoadingDialog().hide();

						boolean isError = false;
						// Anything that is not an authentication object counts as an error,
						// including a null result.
						if (!(o instanceof GsonAuthenticationObject)) {
							isError = true;
						}

						if (isError) {
							GsonOpen010Error error = null;
							if (o instanceof GsonOpen010Error) {
								error = (GsonOpen010Error) o;
							}

							// Errors are sorted by description. Code 501 or above goes to the
							// global handler, and "invalid_grant" opens the recover prompt. The
							// 4-character server message maps to the short-password toast, and
							// everything else, including an error without a description, shows the
							// wrong-password toast.
							if (error != null
									&& error
											.getDescription(getResources()) != null) {
								if (error.code >= 501) {
									ServicesErrorHandler.globalErrorHandler(
											error, LoginActivity.this);
								} else if (error
										.getDescription(getResources())
										.contains("invalid_grant")) {
									showRecoverPasswordDialog();
								} else if (error
										.getDescription(getResources())
										.contains("at least of 4 characters")) {
									Utils.toast(
											LoginActivity.this,
											getString(R.string.error_login_short_password))
											.show();
								} else {
									Utils.toast(
											LoginActivity.this,
											getString(R.string.error_wrong_password))
											.show();
								}
							} else {
								Utils.toast(
										LoginActivity.this,
										getString(R.string.error_wrong_password))
										.show();
							}

						} else {
							GsonAuthenticationObject auth = (GsonAuthenticationObject) o;
							// A token leads to the stored login and a profile reload. Code "901"
							// leads to the register offer with the remembered credentials. Any
							// other object deletes the stored login data.
							if (auth.access_token != null) {
								ApplicationUser.updateLoginData(auth);
								showWaitDialog();
								reloadUserData();

							} else if (auth.code != null
									&& auth.code.equals("901")) {
								// The user does not exist yet: offer to register
								showRegisterDialog(current_email, current_passw);
							} else {
								ApplicationUser.deleteLoginData();
								Utils.toast(
										LoginActivity.this,
										getString(R.string.error_user_login_invalid))
										.show();
							}

							// These three flags are set for every authentication object, whichever
							// of the three branches ran above.
							ApplicationController.setMyRequestsUpdatedDate(true);
							ApplicationController
									.setFollowingRequestsUpdatedDate(true);
							ApplicationController.setRequestsUpdatedDate(true);
						}

					}

				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, not only up, finishes with RESULT_OK before the superclass sees it.
		finishWithResult();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reuses the error mode of the loading dialog, with retry labelled as register; retry resends
	 * the credentials with register set to true and then hides the dialog.
	 */
	@Override
	public void showRegisterDialog(final String email, final String pass) {

		getLoadingDialog().setWaitTextViewText(
				getString(R.string.login_register_title));
		getLoadingDialog().setRetryButtonText(
				getString(R.string.login_register_positive_button));
		getLoadingDialog().setCancelButtonText(
				getString(R.string.login_register_negative_button));
		getLoadingDialog().showErrorWithMessage(
				getString(R.string.login_register_message), false,
				new LoadingDialog.OnActionListener() {

					@Override
					public void onRetry() {
						login(email, pass, true);
						getLoadingDialog().hide();
					}

					@Override
					public void onCancel() {
						getLoadingDialog().hide();
					}
				});

	}

	@Override
	public void showRecoverPasswordDialog() {
		getLoadingDialog().setWaitTextViewText(
				getString(R.string.login_user_invalid_message));
		getLoadingDialog().setRetryButtonText(
				getString(R.string.login_user_invalid_negative_button));
		getLoadingDialog().setCancelButtonText(
				getString(R.string.login_user_invalid_positive_button));
		getLoadingDialog().showErrorWithMessage(
				getString(R.string.login_user_invalid_title), true,
				new LoadingDialog.OnActionListener() {

					@Override
					public void onCancel() {
						getLoadingDialog().hide();
						// Dismissing before showing leaves exactly one visible recover dialog even
						// if it was already open.
						dialog.dismiss();
						dialog.show();
					}

					@Override
					public void onRetry() {
						password.setText(null);
						getLoadingDialog().hide();
						dialog.dismiss();

					}
				});
	}

	/**
	 * Finishes with RESULT_OK and an empty intent; the success path of reloadUserData and every
	 * menu item end here.
	 */
	void finishWithResult() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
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

	@Override
	public void onStart() {
		super.onStart();
		// Paired with disconnect in onStop, so the Google connection lasts only while the screen
		// is visible.
		mGoogleLoginService.connect();
	}

	// Disconnect from the Google login service.
	@Override
	public void onStop() {
		super.onStop();
		mGoogleLoginService.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only RC_SIGN_IN is handled for Google; every request code, 9321 included, is then passed
		// to the Facebook helper.
		switch (requestCode) {
		case GoogleLoginService.RC_SIGN_IN:
			mGoogleLoginService.processActivityResult(resultCode);
			break;
		}

		facebookLoginService.getUiHelper().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoginSuccessful() {
		// Same wait-then-reload sequence as a token received by login.
		showWaitDialog();
		reloadUserData();
	}

	@Override
	public void showWaitDialog() {
		getLoadingDialog().showWithMessage(
				getResources().getString(R.string.login_process));
	}

	@Override
	public void dismissDialog() {
		// getLoadingDialog creates a dialog if none exists, so this can build one that it then
		// leaves hidden.
		if (getLoadingDialog().isShowing()) {
			getLoadingDialog().hide();
		}
	}

}
