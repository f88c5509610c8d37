/*
 * Holds three feature switches for a jurisdiction, news, requests and alert_group, each with a
 * plain getter and setter.
 */
package com.zenvemex.iyc.model.gson;

public class GsonJurisdictionModules {

    private boolean news;

    private boolean requests;

    private boolean alert_group;

    /**
     * All switches start on, so any flag not set later, for example one absent from parsed input,
     * stays true.
     */
    public GsonJurisdictionModules() {
        news = true;
        requests = true;
        alert_group = true;
    }

    public boolean isNews() {
        return news;
    }

    public void setNews(boolean news) {
        this.news = news;
    }

    public boolean isRequests() {
        return requests;
    }

    public void setRequests(boolean requests) {
        this.requests = requests;
    }

    public boolean isAlert_group() {
        return alert_group;
    }

    public void setAlert_group(boolean alert_group) {
        this.alert_group = alert_group;
    }
}
