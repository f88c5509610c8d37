/*
 * Shows the current jurisdiction's stored requests, narrowed by a status-and-services filter, and
 * refreshes them from the service. The inherited requests, filter and updateData are shared by
 * every method here: each path re-queries the local store with filter.getPredicate() and then
 * redraws. onPostCreate draws the stored list first and loads from the service only when
 * ApplicationController asks for an update. An empty result shows a message whose click opens
 * NewRequestActivity and closes this screen.
 */
package com.zenvemex.iyc.activity.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.FilterStatusAndServices;
import com.zenvemex.iyc.util.Utils;

public class RequestListActivity extends RequestAbstractListActivity {


    @Override
    public void reloadRequests() {
        // After the service load, an error code of 501 or more goes to the global handler and the
        // list is left as it was. Any other outcome re-reads the store and redraws, including
        // success, a null error or a lower code such as 500.
        JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                if (error != null && error.code >= 501) {
                    ServicesErrorHandler.globalErrorHandler(error, RequestListActivity.this);
                } else {
                    requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                    updateData();
                }
            }
        });
    }

    @Override
    public void initFilter() {
        filter = new FilterStatusAndServices(false);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The stored requests are read before initView and before any network call, so the screen
        // has data without waiting for the service.
        requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
        getSupportActionBar().setTitle(R.string.title_request_list);
        initView();
        if (ApplicationController.getShouldUpdateRequests()) {

            JurisdictionService.loadRequests(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    // Unlike reloadRequests, the list is re-read and redrawn even when the load
                    // failed. The error handler then runs for codes of 501 or more, and the empty
                    // message is shown only when there was no such error.
                    requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
                    updateData();
                    if (error != null && error.code >= 501) {
                        ServicesErrorHandler.globalErrorHandler(error, RequestListActivity.this);
                    } else if (requests == null || requests.size() == 0) {
                        Utils.toast(RequestListActivity.this,
                                    getString(R.string.requests_full_list_requests_empty),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(RequestListActivity.this, NewRequestActivity.class));
                                    // Finishing after starting the new-request screen means back
                                    // does not return to this empty list.
                                    finish();
                                }
                            }).show();
                    }
                }
            });
        } else if (requests == null || requests.size() == 0) {
            // When no update is due, the empty check runs at once on the stored list.
            Utils.toast(RequestListActivity.this,
                        getString(R.string.requests_full_list_requests_empty),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(RequestListActivity.this, NewRequestActivity.class));
                        finish();
                    }
                }).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is re-queried only when the filter reports a change, so returning from another
        // screen does not rebuild it needlessly. No service load happens here.
        if (filter.didChange()) {
            requests = Request.getRequestsForCurrentJurisdictionWithPredicate(filter.getPredicate());
            updateData();
        }
    }

}
