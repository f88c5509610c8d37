package com.zenvemex.iyc.service;

import android.app.Activity;

import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.Utils;

/**
 * Shows a server error to the user.
 */
public class ServicesErrorHandler {

    /**
     * Shows the error's description in a dialog over the activity. Nothing is shown without an
     * error, without a live activity, or when the error has no text.
     */
    public static void globalErrorHandler(GsonOpen010Error error, Activity activity) {
        if (error == null || activity == null || activity.isFinishing())
            return;

        String description = error.getDescription(activity.getResources());
        if (description != null)
            Utils.toast(activity, description).show();
    }
}
