package com.zenvemex.iyc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.alert.AlertsListActivity;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.activity.help.FAQActivity;
import com.zenvemex.iyc.activity.help.HowActivity;
import com.zenvemex.iyc.activity.help.TermsActivity;
import com.zenvemex.iyc.activity.news.NewsMainActivity;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.activity.request.RequestListActivity;
import com.zenvemex.iyc.activity.request.RequestNearListActivity;
import com.zenvemex.iyc.adapter.CustomButtonsGridAdapter;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.ConfigurationService;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.JurisdictionLoader;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

/**
 * Home screen. Loads the application, the jurisdictions and the current jurisdiction once per
 * process, then shows the jurisdiction's custom buttons; the options menu opens the other
 * screens the jurisdiction's modules allow.
 */
public class MainActivity extends BaseActionBarActivity {

	private static final int NUM_COLUMNS = 3;

	private GridView gridView;
	private CustomButtonsGridAdapter adapter;
	private LoadingDialog loadingDialog;

	/**
	 * First run: no jurisdiction was ever saved (ApplicationController.setDefaultData saves the
	 * first one when the application loads) and nobody is logged in. Read before the load saves
	 * it.
	 */
	private boolean firstRun;
	private boolean showLogin;

	private BroadcastReceiver jurisdictionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The picker shows loadingDialog before switching; loadJurisdiction dismisses it.
			loadJurisdiction();
		}
	};

	private BroadcastReceiver alertsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			supportInvalidateOptionsMenu();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("changed_language", false)) {
			Utils.setPreferenceLanguage(this);
		}
		showLogin = getIntent().getBooleanExtra("show_login", false);
		firstRun = !getSharedPreferences(Utils.PREFS_LAST_JURISDICTION, Context.MODE_PRIVATE).contains("jurisdiction_id")
				&& !ApplicationUser.isUserLoggedIn();

		setContentView(R.layout.activity_main);
		gridView = (GridView) findViewById(R.id.homeGridView);
		loadingDialog = new LoadingDialog(this);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(jurisdictionChangedReceiver, new IntentFilter(ApplicationController.JURISDICTION_CHANGED_NOTIFICATION));
		IntentFilter alertsFilter = new IntentFilter(ApplicationController.ALERTS_DID_UPDATE_NOTIFICATION);
		alertsFilter.addAction(ApplicationController.ALERTS_BADGE_SHOULD_UPDATE);
		broadcastManager.registerReceiver(alertsReceiver, alertsFilter);

		startLoad();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The home screen has no up.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login state and alerts may have changed in the screens opened from here.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(jurisdictionChangedReceiver);
		broadcastManager.unregisterReceiver(alertsReceiver);
		loadingDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The application and jurisdiction list load once per process; the current jurisdiction's
	 * details only when older than JurisdictionLoader allows.
	 */
	private void startLoad() {
		loadingDialog.showWithMessage(getString(R.string.loading));
		loadingDialog.setCancelable(false);

		if (ApplicationController.getApplication().isLoadedApplication() && ApplicationController.getCurrentJurisdiction() != null) {
			loadJurisdiction();
			return;
		}

		ConfigurationService.loadApplication(new ServiceUtils.CompletionHandlerWithError() {
			@Override
			public void call(boolean success, GsonOpen010Error error) {
				if (!success) {
					onLoadFailed(error);
					return;
				}
				ConfigurationService.loadJurisdictions(new ServiceUtils.CompletionHandlerWithError() {
					@Override
					public void call(boolean success, GsonOpen010Error error) {
						if (!success) {
							onLoadFailed(error);
							return;
						}
						// A saved jurisdiction the server no longer lists falls back to the
						// application's default.
						if (ApplicationController.getCurrentJurisdiction() == null) {
							Utils.removeDefaultJurisdiction();
						}
						if (ApplicationController.getCurrentJurisdiction() == null) {
							onLoadFailed(null);
							return;
						}
						ApplicationController.getApplication().setLoadedApplication(true);
						loadJurisdiction();
					}
				});
			}
		});
	}

	/**
	 * Only the first answer counts, and none once the screen is finishing.
	 */
	private void loadJurisdiction() {
		final boolean[] answered = {false};
		JurisdictionLoader.loadJurisdiction(ApplicationController.getCurrentJurisdiction(), new ServiceUtils.CompletionHandlerWithError() {
			@Override
			public void call(boolean success, GsonOpen010Error error) {
				if (answered[0] || isFinishing()) {
					return;
				}
				answered[0] = true;
				if (success) {
					onJurisdictionLoaded();
				} else {
					onLoadFailed(error);
				}
			}
		});
	}

	private void onJurisdictionLoaded() {
		loadingDialog.dismiss();

		if (firstRun) {
			// HowActivity leads on to FirstLoginActivity, which opens a new home screen.
			firstRun = false;
			Intent howIntent = new Intent(this, HowActivity.class);
			howIntent.putExtra("skipMustShowFirstLogin", true);
			startActivity(howIntent);
			finish();
			return;
		}

		refreshHome();

		if (showLogin) {
			showLogin = false;
			startActivity(new Intent(this, LoginActivity.class));
		}

		Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
		if (jurisdiction.getModule_alerts() && ApplicationController.getShouldUpdateAlerts()) {
			// A successful load sends ALERTS_DID_UPDATE_NOTIFICATION, which refreshes the menu.
			JurisdictionService.loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
				@Override
				public void call(boolean success, GsonOpen010Error error) {
				}
			});
		}
	}

	private void onLoadFailed(GsonOpen010Error error) {
		if (isFinishing()) {
			return;
		}
		if (error != null && error.code >= 501) {
			loadingDialog.dismiss();
			ServicesErrorHandler.globalErrorHandler(error, this);
		} else {
			loadingDialog.showErrorWithMessage(getString(R.string.error_loading_application), false, new LoadingDialog.OnActionListener() {
				@Override
				public void onRetry() {
					startLoad();
				}

				@Override
				public void onCancel() {
					loadingDialog.dismiss();
					finish();
				}
			});
		}
	}

	/**
	 * Shows the current jurisdiction: its name, its colours and its buttons.
	 */
	private void refreshHome() {
		Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
		ApplicationController app = ApplicationController.getApplication();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(jurisdiction.getName());
		actionBar.setBackgroundDrawable(new ColorDrawable(app.getButtonFocusColor()));
		gridView.setBackgroundColor(app.getButtonColor());

		if (adapter == null) {
			// Square cells: the row height is the width of one column.
			int rowHeight = getResources().getDisplayMetrics().widthPixels / NUM_COLUMNS;
			adapter = new CustomButtonsGridAdapter(this, jurisdiction.getButtons(), rowHeight);
			gridView.setAdapter(adapter);
		} else {
			// getButtons() queries a new list each time, never the one the adapter holds.
			adapter.refresh(jurisdiction.getButtons());
		}

		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Nothing but the help entries until a jurisdiction is loaded.
		Jurisdiction jurisdiction = adapter != null ? ApplicationController.getCurrentJurisdiction() : null;
		boolean requests = jurisdiction != null && jurisdiction.getModule_requests();
		boolean news = jurisdiction != null && jurisdiction.getModule_news();
		boolean alerts = jurisdiction != null && jurisdiction.getModule_alerts();

		menu.findItem(R.id.action_new_request).setVisible(requests);
		menu.findItem(R.id.action_requests).setVisible(requests);
		menu.findItem(R.id.action_requests_near).setVisible(requests);
		menu.findItem(R.id.action_news).setVisible(news);

		MenuItem alertsItem = menu.findItem(R.id.action_alerts);
		alertsItem.setVisible(alerts);
		if (alerts) {
			int unseen = 0;
			for (Alert alert : jurisdiction.getAlerts()) {
				if (!alert.isSeen()) {
					unseen++;
				}
			}
			alertsItem.setTitle(unseen > 0 ? getString(R.string.menu_alerts_unseen, unseen) : getString(R.string.menu_alerts));
		}

		MenuItem profileItem = menu.findItem(R.id.action_profile);
		profileItem.setVisible(jurisdiction != null);
		profileItem.setTitle(ApplicationUser.isUserLoggedIn() ? R.string.title_user_profile : R.string.title_login);

		menu.findItem(R.id.action_jurisdiction).setVisible(jurisdiction != null && Jurisdiction.getCount() > 1);
		menu.findItem(R.id.action_language).setVisible(ApplicationController.getDefaultData().getLanguages() != null
				&& ApplicationController.getDefaultData().getLanguages().size() > 1);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_new_request) {
			startActivity(new Intent(this, NewRequestActivity.class));
		} else if (id == R.id.action_requests) {
			startActivity(new Intent(this, RequestListActivity.class));
		} else if (id == R.id.action_requests_near) {
			startActivity(new Intent(this, RequestNearListActivity.class));
		} else if (id == R.id.action_news) {
			startActivity(new Intent(this, NewsMainActivity.class));
		} else if (id == R.id.action_alerts) {
			startActivity(new Intent(this, AlertsListActivity.class));
		} else if (id == R.id.action_profile) {
			startActivity(new Intent(this, ApplicationUser.isUserLoggedIn() ? ProfileActivity.class : LoginActivity.class));
		} else if (id == R.id.action_faq) {
			startActivity(new Intent(this, FAQActivity.class));
		} else if (id == R.id.action_how) {
			startActivity(new Intent(this, HowActivity.class));
		} else if (id == R.id.action_terms) {
			startActivity(new Intent(this, TermsActivity.class));
		} else if (id == R.id.action_jurisdiction) {
			Utils.showJurisdictionPicker(gridView, this, loadingDialog);
		} else if (id == R.id.action_language) {
			Utils.showLanguagePicker(this);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
