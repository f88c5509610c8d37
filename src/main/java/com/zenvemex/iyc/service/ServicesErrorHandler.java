package com.zenvemex.iyc.service;

import android.app.Activity;

import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.Utils;

/**
 * Shows a server error to the user.
 */
public class ServicesErrorHandler {

    /**
     * Shows the error's description in a dialog over the activity.
     */
    public static void globalErrorHandler(GsonOpen010Error error, Activity activity) {
        Utils.toast(activity, error.getDescription(activity.getResources())).show();
    }
}
