package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A button of the jurisdiction's home screen. url is the target (web page, file, phone number,
 * CSV or Cordova app, by type); dependencies are the files a Cordova app needs.
 */
public class GsonCustomButton {
    private String button_code;

    private String label;

    private String icon;

    private String type;

    private int sequence;

    private String url;

    private Collection<GsonDependency> dependencies = new ArrayList<>();

    public String getButton_code() {
        return button_code;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public int getSequence() {
        return sequence;
    }

    public String getUrl() {
        return url;
    }

    public Collection<GsonDependency> getDependencies() {
        return dependencies;
    }

    /**
     * One file of a Cordova button, {"name":..,"url":..}.
     */
    public static class GsonDependency {
        private String name;

        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
