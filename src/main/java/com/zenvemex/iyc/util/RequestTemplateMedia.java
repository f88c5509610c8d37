package com.zenvemex.iyc.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture chosen for a new request. It keeps a plain file path, or a remote URL as given;
 * getMedia_url() shows a local path as a file:// URL for display, and getMedia_url_for_send()
 * gives the path to read and write the file.
 */
public class RequestTemplateMedia implements Parcelable {
    private static final String FILE_SCHEME = "file://";
    private static final String DEFAULT_TYPE = "image/jpeg";

    private String type;
    private String media_url;

    public RequestTemplateMedia(String type, String path) {
        this.type = type;
        setMedia_url(path);
    }

    public String getType() {
        // ContentResolver.getType gives null for a plain file path; the upload needs a type.
        return type == null ? DEFAULT_TYPE : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMedia_url() {
        if (media_url == null || media_url.contains("://"))
            return media_url;
        return FILE_SCHEME + media_url;
    }

    public String getMedia_url_for_send() {
        return media_url;
    }

    /**
     * Accepts a path, a file:// URL (stored as its path) or a remote URL.
     */
    public void setMedia_url(String media_url) {
        if (media_url != null && media_url.startsWith(FILE_SCHEME))
            media_url = media_url.substring(FILE_SCHEME.length());
        this.media_url = media_url;
    }

    /***********************************
     * Parcelable Implementation
     **********************************/
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(media_url);
    }

    public static final Parcelable.Creator<RequestTemplateMedia> CREATOR = new Parcelable.Creator<RequestTemplateMedia>() {
        public RequestTemplateMedia createFromParcel(Parcel in) {
            return new RequestTemplateMedia(in);
        }

        public RequestTemplateMedia[] newArray(int size) {
            return new RequestTemplateMedia[size];
        }
    };

    public RequestTemplateMedia(Parcel parcel) {
        type = parcel.readString();
        media_url = parcel.readString();
    }
}
