package com.zenvemex.iyc.model.gson;

/**
 * Login and token replies. A successful login carries both tokens; a reply without a token may
 * carry only a code, "901" for an unknown user and "200" for an accepted password reset.
 */
public class GsonAuthenticationObject {
    public String access_token;

    private String refresh_token;

    public String code;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
