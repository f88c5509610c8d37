package com.zenvemex.iyc.model.gson;

import android.content.res.Resources;

import com.zenvemex.iyc.R;

/**
 * An error reply of the server. For replies of status 501 and above the callers put the numeric
 * error into code.
 */
public class GsonOpen010Error {
    public int code;

    public String error;

    public String error_description;

    public GsonOpen010Error() {
    }

    /**
     * The text to show or match: the app's own message for server failures (code 501 and above),
     * otherwise the server's description, or the error itself when there is no description. Null
     * when the reply had neither.
     */
    public String getDescription(Resources res) {
        if (code >= 501)
            return res.getString(R.string.error_server_code, code);
        if (error_description != null)
            return error_description;
        return error;
    }
}
