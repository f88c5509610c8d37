package com.zenvemex.iyc.activity.alert;

import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.ApplicationController;

/**
 * Opened from an alert notification (JurisdictionService.createAlertNotification): shows the alert
 * named by PARAM_ALERT_CODE in the alert pager. The alerts were reloaded just before the
 * notification was posted. Leaving it goes to the alerts list when the notification asks for it
 * ("go_to_alerts").
 */
public class AlertViewNotificationActivity extends AlertsViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pager reads this flag, which is otherwise only set by the alerts list.
		AlertsListActivity.alertsPremium = ApplicationController.getCurrentJurisdiction().getModule_alerts_premium();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		if (getIntent().getBooleanExtra("go_to_alerts", false)) {
			startActivity(new Intent(this, AlertsListActivity.class));
		}
		super.onBackPressed();
	}
}
