package com.zenvemex.iyc.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.service.JurisdictionService;

/**
 * Receives the push messages (action com.google.android.c2dm.intent.RECEIVE) and posts their
 * notification. The message's extras: "type" picks the kind (TYPE_* below), "id" names the request
 * or alert, "msg" is the text shown (each kind has a default) and "jurisdiction_id" the city.
 * Messages without a known type are ignored.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	public static final String EXTRA_TYPE = "type";
	/** A request of the user changed: opens the request. */
	public static final String TYPE_REQUEST = "request";
	/** A new comment on a request of the user or one the user follows: opens its comments. */
	public static final String TYPE_COMMENT = "comment";
	/** A new alert: the alerts are reloaded, then the notification opens the alert. */
	public static final String TYPE_ALERT = "alert";
	/** News of the city: opens the home screen. */
	public static final String TYPE_NEWS = "news";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		// The alert and comment kinds post after a server call, when this receiver is done.
		Context appContext = context.getApplicationContext();
		String type = extras.getString(EXTRA_TYPE);
		if (TYPE_REQUEST.equals(type)) {
			JurisdictionService.createRequestNotification(appContext, extras);
		} else if (TYPE_COMMENT.equals(type)) {
			JurisdictionService.createRequestCommentNotification(appContext, extras);
		} else if (TYPE_ALERT.equals(type)) {
			JurisdictionService.createAlertNotification(appContext, extras);
		} else if (TYPE_NEWS.equals(type)) {
			JurisdictionService.createNoticeNotification(appContext, extras);
		}
	}
}
