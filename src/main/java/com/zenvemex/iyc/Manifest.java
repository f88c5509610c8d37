package com.zenvemex.iyc;

/**
 * Both names are prefixed with the application id com.zenvemex.iyc.antofagasta.
 */
public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.zenvemex.iyc.antofagasta.permission.MAPS_RECEIVE";
    public static final String C2D_MESSAGE="com.zenvemex.iyc.antofagasta.permission.C2D_MESSAGE";
  }
}
