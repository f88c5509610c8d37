package com.zenvemex.iyc.service.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push registration id.
 */
public class StorageGCM {
    private static final String PREFS_GCM = "GCM_PREFS";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * "" when no id is stored.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GCM, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PROPERTY_REG_ID, regId)
                .commit();
    }
}
