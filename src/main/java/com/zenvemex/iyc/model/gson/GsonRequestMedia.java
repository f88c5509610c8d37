package com.zenvemex.iyc.model.gson;

/**
 * A picture attached to a request, as listed in a request's medias and returned by an upload.
 */
public class GsonRequestMedia {
    private String media_url;

    public String getMedia_url() {
        return media_url;
    }
}
