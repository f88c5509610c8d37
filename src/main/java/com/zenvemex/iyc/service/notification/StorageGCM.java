package com.zenvemex.iyc.service.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvemex.iyc.BuildConfig;

/**
 * Keeps the push registration id with the app version it was obtained with. An id stored by
 * another version is treated as absent, so the app registers again after an update.
 */
public class StorageGCM {
    private static final String PREFS_GCM = "GCM_PREFS";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * "" when no id is stored for this app version.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != BuildConfig.VERSION_CODE)
            return "";
        return registrationId;
    }

    public static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
                .commit();
    }
}
