/*
 * Stand-in for Google Play services GoogleCloudMessaging: register() returns a registration id made
 * on the device ("local-" and 32 random hex digits), kept in the app's preferences and given again
 * for the same sender ids. No messages are delivered through it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFS = "com.google.android.gms.gcm.stand_in";
	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0)
		{
			throw new IllegalArgumentException("No senderIds");
		}
		String senders = TextUtils.join(",", senderIds);
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", null);
		if (id == null || !senders.equals(prefs.getString("sender_ids", null)))
		{
			id = "local-" + UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("registration_id", id).putString("sender_ids", senders).commit();
		}
		return id;
	}

	/**
	 * As the real one: the "message_type" extra of a received push intent, a plain message when it
	 * has none.
	 */
	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
