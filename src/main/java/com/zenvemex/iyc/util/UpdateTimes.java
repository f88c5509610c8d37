/*
 * Refresh intervals in minutes; JurisdictionLoader reloads a jurisdiction only once more than
 * JURISDICTION minutes have passed.
 */
package com.zenvemex.iyc.util;

public class UpdateTimes {

  public static final int METADATA = 5;
  public static final int ALERTS = 5;
  public static final int REQUESTS = 5;
  public static final int JURISDICTION = 5;
  public static final int JURISDICTION_LONG = 10080; //7 days
  public static final int REQUEST_DETAILS = 5;
  public static final int NEWS_SOURCE = 30; //Check every half hour

}
