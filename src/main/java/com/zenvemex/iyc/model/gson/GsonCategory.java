package com.zenvemex.iyc.model.gson;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A news category of the jurisdiction with the feeds (sources) it gathers. color is "#RRGGBB".
 */
public class GsonCategory {
    private String category_id;

    private String name;

    private String color;

    private Collection<GsonNewsSource> sources = new ArrayList<>();

    public String getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public Collection<GsonNewsSource> getSources() {
        return sources;
    }

    /**
     * One feed of a category, {"source_id":..,"name":..,"url":..}; url is an RSS feed.
     */
    public static class GsonNewsSource {
        private String source_id;

        private String name;

        private String url;

        public String getSource_id() {
            return source_id;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
