package com.zenvemex.iyc.activity.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.base.BaseActionBarActivity;
import com.zenvemex.iyc.adapter.AlertAdapter;
import com.zenvemex.iyc.model.database.entity.Alert;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.slide.SlideExpandableListAdapter;

import java.util.List;

/**
 * The current jurisdiction's alerts, searchable by title. A row opens the alert in
 * AlertsViewActivity; its dots open the row's actions (directions, calendar, share, delete). When
 * the jurisdiction has premium alerts, the alerts show their category and the user can choose the
 * categories to subscribe to.
 */
public class AlertsListActivity extends BaseActionBarActivity {

	/** The jurisdiction has premium alerts (alert categories); set here, read by the alert screens. */
	public static boolean alertsPremium = false;

	private static final int REQUEST_VIEW_ALERT = 1;
	private static final int REQUEST_ALERT_CATEGORIES = 2;

	private ListView listView;
	private EditText searchEditText;
	private AlertAdapter alertAdapter;

	private final BroadcastReceiver alertsDidUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts_list);
		getSupportActionBar().setTitle(R.string.title_alerts_list);

		alertsPremium = ApplicationController.getCurrentJurisdiction().getModule_alerts_premium();

		listView = (ListView) findViewById(R.id.alertsListView);
		listView.setEmptyView(findViewById(R.id.alertsEmptyTextView));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Alert alert = alertAdapter.getItem(position);
				Intent intent = new Intent(AlertsListActivity.this, AlertsViewActivity.class);
				intent.putExtra(AlertsViewActivity.PARAM_ALERT_CODE, alert.getAlert_id());
				startActivityForResult(intent, REQUEST_VIEW_ALERT);
			}
		});

		searchEditText = (EditText) findViewById(R.id.alertsSearchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				alertAdapter.performFiltering(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Button categoriesButton = (Button) findViewById(R.id.alertCategoriesButton);
		if (alertsPremium) {
			categoriesButton.setVisibility(View.VISIBLE);
			categoriesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(AlertsListActivity.this, AlertCategoriesActivity.class),
							REQUEST_ALERT_CATEGORIES);
				}
			});
		} else {
			categoriesButton.setVisibility(View.GONE);
		}

		reloadList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(alertsDidUpdateReceiver,
				new IntentFilter(ApplicationController.ALERTS_DID_UPDATE_NOTIFICATION));
		if (ApplicationController.getShouldUpdateAlerts()) {
			// A successful load stores the alerts and sends ALERTS_DID_UPDATE_NOTIFICATION, which
			// reloads the list.
			JurisdictionService.loadAlerts(new ServiceUtils.CompletionHandlerWithError() {
				@Override
				public void call(boolean success, GsonOpen010Error error) {
					if (error != null && error.code >= 501) {
						ServicesErrorHandler.globalErrorHandler(error, AlertsListActivity.this);
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(alertsDidUpdateReceiver);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Alerts seen or hidden in the alert pager, or categories chosen, show on return.
		reloadList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds the list from the stored alerts, keeping the search text.
	 */
	private void reloadList() {
		List<Alert> alerts = Alert.getAlertsWithJurisdictionId(
				ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
		alertAdapter = new AlertAdapter(this, alerts, listView);
		listView.setAdapter(new SlideExpandableListAdapter(alertAdapter, R.id.togglePointsColored, R.id.expandable));
		if (searchEditText.getText().length() > 0) {
			alertAdapter.performFiltering(searchEditText.getText());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.title:
			case android.R.id.home:
				Utils.finishWithResult(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
