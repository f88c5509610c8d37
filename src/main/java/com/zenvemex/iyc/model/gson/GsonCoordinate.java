package com.zenvemex.iyc.model.gson;

/**
 * One point of a jurisdiction perimeter or bound, {"lat":..,"lng":..}.
 */
public class GsonCoordinate {
    private double lat;

    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
