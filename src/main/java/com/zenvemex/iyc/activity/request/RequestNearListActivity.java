/*
 * Lists requests near the device location. It falls back to the jurisdiction's full filtered list
 * when there is no location fix or nothing is near. onPostCreate checks GPSTracker. If location is
 * unavailable, it shows a message whose click opens the location settings and sets
 * need_recreate_view, so onResume reruns onPostCreate. loadAll records that the full list is in
 * use, and reloadRequests and onResume query with or without the location accordingly.
 */
package com.zenvemex.iyc.activity.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;
import com.zenvemex.iyc.util.location.GPSTracker;

public class RequestNearListActivity extends RequestAbstractListActivity {

    private GPSTracker tracker;
    /**
     * Set when the user is sent to location settings, and cleared by onResume before setup reruns.
     */
    private boolean need_recreate_view;
    private Location location;
    /**
     * Set by loadAllRequests. Nothing here sets it back to false, so once the full list is shown,
     * later reloads keep showing it.
     */
    private boolean loadAll;

    public void initFilter() {
        filter = new FilterStatusAndServices(false);
    }

    @Override
    public void reloadRequests() {
        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // The list is redrawn before the error check, so stored data is shown even when
                // the load failed with a code of 501 or more.
                requests = loadAll ? Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate())
                        : Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());
                updateData();
                if (error != null && error.code >= 501) {
                    ServicesErrorHandler.globalErrorHandler(error, RequestNearListActivity.this);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        tracker = new GPSTracker(this);
        getSupportActionBar().setTitle(R.string.title_request_near_list);
        if (!tracker.canGetLocation()) {
            Utils.toast(this,
                        getString(R.string.error_location_disabled),
                        new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(viewIntent);
                    need_recreate_view = true;
                }
            }).show();
        } else {
            // Location work is skipped when the activity is already finishing.
            if (!isFinishing()) {
                location = tracker.getLocation();
                if (location != null) {
                    requests = Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());
                    initView();
                    pager.setCurrentItem(1);
                    if (ApplicationController.getShouldUpdateRequests()) {
                        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
                            @Override
                            public void call(boolean success, GsonOpen010Error error) {
                                requests = Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());
                                updateData();
                                // If nothing is near after the service update, the screen switches
                                // to the full list and says so.
                                if (requests == null || requests.size() == 0) {
                                    loadAllRequests();
                                    showNoNearRequestToast();
                                }
                                if (error != null && error.code >= 501) {
                                    ServicesErrorHandler.globalErrorHandler(error, RequestNearListActivity.this);
                                }
                            }
                        });
                    } else if (requests == null || requests.size() == 0) {
                        loadAllRequests();
                        showNoNearRequestToast();
                    }
                } else {
                    // Without a location fix, the view is built and the full list is shown instead
                    // of a near list.
                    initView();
                    loadAllRequests();
                    showNoNearRequestToast();
                }

            }
        }

    }

    @Override
    public IssuesAdapter getIssuesAdapter() {
        // With no location, the base adapter is used. Otherwise a location-aware adapter is
        // created on the first call and cached in issuesAdapter for later calls.
        return location == null ? super.getIssuesAdapter()
               : this.issuesAdapter == null ? this.issuesAdapter = new IssuesAdapter(this.getSupportFragmentManager(), requests, true, location)
                                            : this.issuesAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (need_recreate_view) {
            // The flag is cleared before onPostCreate reruns, so setup repeats only once after
            // returning from settings.
            need_recreate_view = false;
            onPostCreate(null);
        } else {
            if (filter.didChange()) {
                if (!loadAll) {
                    // Keeps the previous location when the tracker returns null now.
                    if(tracker.getLocation() !=null){
                        location = tracker.getLocation();
                    }
                    requests = Request.getRequestsForCurrentJurisdictionNearLocation(location, filter.getPredicate());

                } else {
                    requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                }
                updateData();
            }
        }
    }

    public void showNoNearRequestToast(){
        Toast.makeText(this, getResources().getString(R.string.no_near_requests), Toast.LENGTH_SHORT).show();
    }

    private void loadAllRequests() {

        // loadAll is set first so that later reloads and resumes query the full list. The stored
        // list is drawn at once and then refreshed from the service.
        loadAll = true;
        requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
        updateData();
        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                updateData();
                // Errors with a code of 501 or more go to the global handler. Otherwise, an empty
                // full list leads to the message that opens the new-request screen.
                if(error!=null && error.code>=501){
                    ServicesErrorHandler.globalErrorHandler(error, RequestNearListActivity.this);
                } else if (requests == null || requests.size() == 0) {
                    Utils.toast(RequestNearListActivity.this, getString(R.string.requests_full_list_requests_empty),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(RequestNearListActivity.this, NewRequestActivity.class));
                            finish();
                        }
                    }).show();
                }
            }
        });

    }
}
