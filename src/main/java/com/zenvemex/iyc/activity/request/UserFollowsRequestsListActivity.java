/*
 * Lists the requests the user follows, using the request list, filter and updateData that it
 * inherits. The list is read from local storage with the filter's predicate on creation and again
 * on resume whenever the filter has changed. The server is asked for followed requests on creation
 * when ApplicationController says an update is due, and on every reloadRequests; each answer is
 * followed by a fresh read from storage. When the list ends up empty, a dialog offers to open the
 * full request list or leave.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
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

public class UserFollowsRequestsListActivity extends RequestAbstractListActivity {

    @Override
    public void reloadRequests() {
        JurisdictionService.loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError() {
            @Override
            public void call(boolean success, GsonOpen010Error error) {
                // Storage is read again whatever the outcome, so stored data is shown even when
                // the server call fails.
                UserFollowsRequestsListActivity.this.requests = Request.getFollowingRequests(filter.getPredicate());
                updateData();
                // Only error codes 501 and above go to the global handler.
                if (error != null && error.code >= 501) {
                    ServicesErrorHandler.globalErrorHandler(error, UserFollowsRequestsListActivity.this);
                }
            }
        });
    }

    @Override
    public boolean showPerimeter() {
        return false;
    }

    @Override
    public void initFilter() {
        filter = new FilterStatusAndServices(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The stored list is read before initView, so the screen shows saved data before any
        // server answer.
        requests = Request.getFollowingRequests(filter.getPredicate());

        getSupportActionBar().setTitle(R.string.title_request_follow_list);
        initView();
        // Without a due update no server call is made, and the empty check uses stored data alone.
        if (ApplicationController.getShouldUpdateFollowingRequests()) {
            JurisdictionService.loadFollowingRequests(new ServiceUtils.CompletionHandlerWithError() {
                @Override
                public void call(boolean success, GsonOpen010Error error) {
                    UserFollowsRequestsListActivity.this.requests = Request.getFollowingRequests(filter.getPredicate());
                    updateData();
                    // The empty check runs after the fresh read, so followed requests the server
                    // has just sent count.
                    if (requests == null || requests.size() == 0) {
                        nofollowRequestMessage();
                    }
                    if (error != null && error.code >= 501) {
                        ServicesErrorHandler.globalErrorHandler(error, UserFollowsRequestsListActivity.this);
                    }
                }
            });
        }
        else {
            if (requests == null || requests.size() == 0) {
                nofollowRequestMessage();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed filter re-reads storage only; no server call is made.
        if (filter.didChange()) {
            requests = Request.getFollowingRequests(filter.getPredicate());
            updateData();
        }
    }

    private void nofollowRequestMessage() {
        AlertDialog dialog = Utils.noFollowingRequests(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first button finishes this screen and opens the request list; the second
                // only finishes it.
                Intent requestListActivityIntent = new Intent(UserFollowsRequestsListActivity.this, RequestListActivity.class);
                finish();
                startActivityForResult(requestListActivityIntent, 2057);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }
}
